/*
 * Holds the client side of the app's backend API: account calls (register, login, authenticate,
 * logout, pairing), timeline and messaging calls, media uploads, push-token registration, and a
 * two-way sync of the shared and user data tables. Form requests go through genericHTTPOperation
 * (POST, PUT, DELETE) or get(), and both attach the stored authenticationToken. Multipart uploads
 * go through postMedia instead. Replies are read fully into memory, parsed as JSON and applied to
 * the User singleton and JulietConfig, and most callers run authenticate() after a failure. Data
 * items live in JulietDBAdapter and in Vectors on User, each row carrying a status that syncData
 * later uploads, and date items get AlarmManager reminders that are set and cancelled alongside
 * them.
 */
package com.mivefen.juliet;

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

import com.mivefen.juliet.media.MediaHelper;
import com.mivefen.juliet.model.DataItem;
import com.mivefen.juliet.model.DateItem;
import com.mivefen.juliet.model.InAppPurchaseItem;
import com.mivefen.juliet.model.TodoItem;
import com.mivefen.juliet.model.TodoListItem;
import com.mivefen.juliet.model.UnlockItem;
import com.mivefen.juliet.model.User;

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
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
 * Apart from the context, the authentication flag and a hostname verifier, it keeps no state of
 * its own. Every result is written into User, JulietConfig, JulietDBAdapter or the default
 * SharedPreferences, so those objects, not this one, hold what later calls read back.
 */
public class Romeo {


	/**
	 * Created on the first getInstance call and reused after that; the Context that reached that
	 * first call stays referenced here for as long as the class is loaded.
	 */
	public static  Romeo _romeo;


	private static String TAG = "Romeo";

	/**
	 * Sent through LocalBroadcastManager by syncData and by the create, update and delete
	 * data-item methods, the first for the shared table and the second for the user table, after
	 * the in-memory lists on User have been changed.
	 */
	public static final String ACTION_SHARED_DATA_UPDATED = "com.mivefen.juliet.action.SHARED_DATA_UPDATED";
	public static final String ACTION_USER_DATA_UPDATED = "com.mivefen.juliet.action.USER_DATA_UPDATED";
	public static final String ACTION_USER_PICTURE_UPDATED = "com.mivefen.juliet.action.USER_PICTURE_UPDATED";
	
	/**
	 * Table names passed to JulietDBAdapter and the type argument of the sync and data-item
	 * methods. Those methods compare type with ==, a reference test, so the argument must be this
	 * very constant for the shared-table branch to be taken.
	 */
	public static final String SHARED_DATA = "sharedData";
	public static final String USER_DATA = "userData";
	/**
	 * SharedPreferences keys holding, per table, one more than the newest updatedAt downloaded so
	 * far. A value of 0 means never synced; clearLocalData restores that value and syncData then
	 * treats the next run as a first sync.
	 */
	public static final String SHARED_DATA_UPDATED_AT = "sharedDataUpdatedAt";
	public static final String USER_DATA_UPDATED_AT = "userDataUpdatedAt";
	
	/**
	 * Upper bound on attempts in get() and genericHTTPOperation: with 3, a request is opened at
	 * most three times, with a 500 ms pause after each attempt that ends in a retried exception.
	 */
	private static final int HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT = 3;

	/**
	 * Used only by postMedia, which casts it to X509HostnameVerifier for the Apache socket
	 * factory; the library's browser-compatible verifier is of that type, so the cast holds.
	 */
	private final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

	/**
	 * The context from the first getInstance call; it supplies system services, string resources,
	 * preferences and the User and database singletons to every method.
	 */
	private final android.content.Context context;

	/**
	 * Set while the no-argument authenticate() runs, so a call that arrives during that time
	 * returns null instead of sending a second authentication request.
	 */
	private boolean authenticationInProgress = false;

	/**
	 * Returns the one shared instance and creates it on first use; the context argument of every
	 * later call is ignored.
	 */
	public static Romeo getInstance(Context context) {
		if (_romeo == null) {
			_romeo = new Romeo(context);
		}
		return _romeo;
	}

	private Romeo(Context context) {
		this.context = context;
	}

	/**
	 * Only checks that the system reports an active network. It does not contact the server, so
	 * success here does not mean a request will get through. With no active network the response
	 * carries the localized no_internet_connection message.
	 */
	public JulietResponse checkConnection() {
		JulietResponse response = new JulietResponse();

		ConnectivityManager connectivity = 
			(ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

		if (activeNetwork == null) {
			response.setSucceeded(false);
			response.setErrorMessage(this.context.getResources().getString(R.string.no_internet_connection));
		}
		else {
			response.setSucceeded(true);
		}

		return response;
	}
	
	/**
	 * Posts itemID to the delete URL and, on 200, puts the "timeline" array from the reply into
	 * the response data. A 401 or an IOException runs authenticate() and resends once. Trace: a
	 * 401 authenticates and sets shouldRetry, then the flag flips to false; a second 401 leaves
	 * shouldRetry false, so the loop ends with a failed response after two requests.
	 */
	public JulietResponse deleteEvent(String itemID) {
		HttpURLConnection connection = null;
		JulietResponse response = new JulietResponse();

		boolean shouldRetry = true;
		boolean shouldReauthenticate = true;

		while (shouldRetry) {
			shouldRetry = false;

			try {

				HashMap<String, String> params = new HashMap<String, String>();
				
				// A null itemID leaves the param out entirely; genericHTTPOperation still adds
				// authenticationToken and userID to the same map.
				if (itemID != null)
					params.put("itemID", itemID);
					
				connection = post(JulietConfig.TIMELINE_EVENT_DELETE_URL, params);

				switch (connection.getResponseCode()) {
					case 200:
						InputStream is = connection.getInputStream();
						// The body is appended byte by byte and fully buffered before parsing. A
						// read error is printed, and whatever bytes arrived before it are still
						// parsed below.
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						// The tokener walks every top-level value in the body; only JSON objects
						// with a "timeline" key change the response, and a later one overwrites an
						// earlier one.
						JSONTokener tokener = new JSONTokener(new String(baf.buffer(), "UTF-8"));

						while (tokener.more()) {
							Object v = tokener.nextValue();

							if (v instanceof JSONObject) {
								JSONObject result = (JSONObject) v;
								JSONArray jsonData;
								if (result.has("timeline")) {
									jsonData = result.getJSONArray("timeline");
									response.setData(jsonData);
								}
							}
						}

						response.setSucceeded(true);
						break;
					case 401:
						// After authenticating this falls through into default, so the status is
						// logged in both cases; the resend happens only when this is the first
						// pass.
						if (shouldReauthenticate)
							shouldRetry = true;
						authenticate();
						// fall through to log the response code
					default:
						Trace.d(TAG, "The response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (UnknownHostException e) {
				// Caught before IOException because it is a subclass of it, so an unknown host
				// ends the loop without authenticating or resending.
				Trace.d(TAG, "Unknown host error");
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();

				if (shouldReauthenticate)
					shouldRetry = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Flips at the end of every pass whatever happened: true on the first pass, false on
			// the second. This caps the loop at two requests.
			if (shouldReauthenticate)
				shouldReauthenticate = false;
			else
				shouldReauthenticate = true;
		}

		return response;
	}

	/**
	 * Same single-retry scheme as deleteEvent, but the body is never read: success means status
	 * 200, and so no JSON parsing or JSONException is involved.
	 */
	public JulietResponse expireEvent(String itemID) {
		HttpURLConnection connection;
		JulietResponse response = new JulietResponse();

		boolean shouldRetry = true;
		boolean shouldReauthenticate = true;

		while (shouldRetry) {
			shouldRetry = false;

			try {

				HashMap<String, String> params = new HashMap<String, String>();
				if (itemID != null)
					params.put("itemID", itemID);
				
				connection = post(JulietConfig.TIMELINE_EVENT_EXPIRE_URL, params);

				switch (connection.getResponseCode()) {
					case 200:
						Trace.d(TAG, "Expire result is successful");
						response.setSucceeded(true);
						break;
					case 401:
						if (shouldReauthenticate)
							shouldRetry = true;
						authenticate();
						// fall through to log the response code
					default:
						Trace.d(TAG, "The response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (UnknownHostException e) {
				Trace.d(TAG, "Unknown host error");
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();

				if (shouldReauthenticate)
					shouldRetry = true;
			}

			if (shouldReauthenticate)
				shouldReauthenticate = false;
			else
				shouldReauthenticate = true;
		}

		return response;
	}
	
	/**
	 * Fetches one timeline entry by GET with itemID in the query string; on 200 the last
	 * "timeline" array found in the body becomes the response data. The retry rules match
	 * deleteEvent.
	 */
	public JulietResponse event(String itemID) {
		HttpURLConnection connection = null;
		JulietResponse response = new JulietResponse();

		boolean shouldRetry = true;
		boolean shouldReauthenticate = true;

		while (shouldRetry) {
			shouldRetry = false;

			try {

				HashMap<String, String> params = new HashMap<String, String>();
				if (itemID != null)
					params.put("itemID", itemID);
					
				connection = get(JulietConfig.TIMELINE_EVENT_URL, params);

				switch (connection.getResponseCode()) {
					case 200:
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						JSONTokener tokener = new JSONTokener(new String(baf.buffer(), "UTF-8"));

						while (tokener.more()) {
							Object v = tokener.nextValue();

							if (v instanceof JSONObject) {
								JSONObject result = (JSONObject) v;
								JSONArray jsonData;
								if (result.has("timeline")) {
									jsonData = result.getJSONArray("timeline");
									response.setData(jsonData);
								}
							}
						}

						response.setSucceeded(true);
						break;
					case 401:
						if (shouldReauthenticate)
							shouldRetry = true;
						authenticate();
						// fall through to log the response code
					default:
						Trace.d(TAG, "The response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (UnknownHostException e) {
				Trace.d(TAG, "Unknown host error");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();

				if (shouldReauthenticate)
					shouldRetry = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (shouldReauthenticate)
				shouldReauthenticate = false;
			else
				shouldReauthenticate = true;
		}

		return response;
	}

	/**
	 * Pages through the timeline: itemID is the cursor item, limit caps the count, and order=desc
	 * is sent only when asc is false, with nothing sent for ascending. Unlike the other timeline
	 * calls it returns the raw JSON object, namely the last object in the body. It returns null
	 * when every attempt failed or the body held no object.
	 */
	public JSONObject timeline(String lastItem, boolean asc, int limit) {
		HttpURLConnection connection = null;
		JSONObject jsonData = null;

		boolean shouldRetry = true;
		boolean shouldReauthenticate = true;

		while (shouldRetry) {
			shouldRetry = false;

			try {

				HashMap<String, String> params = new HashMap<String, String>();
				if (lastItem != null)
					params.put("itemID", lastItem);
				// The limit is sent on every call as its decimal text, including 0 or negative
				// values; for example, 20 becomes "20".
				params.put("limit", "" + limit);
				if (!asc)
					params.put("order", "desc");
				
				connection = get(JulietConfig.TIMELINE_URL, params);

				switch (connection.getResponseCode()) {
					case 200:
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						// JSON errors are caught here, inside the 200 case, so a malformed body
						// yields null without starting the reauthenticate path.
						try {
							JSONTokener tokener = new JSONTokener(new String(baf.buffer(), "UTF-8"));
							while (tokener.more()) {
								Object v = tokener.nextValue();

								if (v instanceof JSONObject) {
									jsonData = (JSONObject)v;
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 401:
						if (shouldReauthenticate)
							shouldRetry = true;
						authenticate();
						// fall through to log the response code
					default:
						Trace.d(TAG, "The response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (UnknownHostException e) {
				Trace.d(TAG, "Unknown host error");
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();

				if (shouldReauthenticate)
					shouldRetry = true;
			}

			if (shouldReauthenticate)
				shouldReauthenticate = false;
			else
				shouldReauthenticate = true;
		}

		return jsonData;
	}

	/**
	 * Posts the last seen itemID to the ack URL; success is status 200, and the body is not read.
	 * UnknownHostException has no separate catch here, so an unknown host is handled like any
	 * IOException: authenticate and resend once.
	 */
	public JulietResponse timelineAck(String lastItem) {
		HttpURLConnection connection;
		JulietResponse response = new JulietResponse();

		boolean shouldRetry = true;
		boolean shouldReauthenticate = true;

		while (shouldRetry) {
			shouldRetry = false;

			try {

				HashMap<String, String> params = new HashMap<String, String>();

				if (lastItem != null)
					params.put("itemID", lastItem);
				
				connection = post(JulietConfig.TIMELINE_ACK_URL, params);

				switch (connection.getResponseCode()) {
					case 200:
						Trace.d(TAG, "Timeline ACK sent successfully.");
						response.setSucceeded(true);
						break;
					case 401:
						if (shouldReauthenticate)
							shouldRetry = true;
						authenticate();
						// fall through to log the response code
					default:
						Trace.d(TAG, "The Timeline ACK response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();

				if (shouldReauthenticate)
					shouldRetry = true;
			}

			if (shouldReauthenticate)
				shouldReauthenticate = false;
			else
				shouldReauthenticate = true;
		}

		return response;
	}

	/**
	 * Uploads an image through postMedia with MIME type image/<photoFormat>; for example, "jpeg"
	 * gives image/jpeg. A zero width or height is left out. The secret fields go only when
	 * isSecret is true, so secret is then "1". On success the first entry of the reply's "events"
	 * array becomes the response data.
	 */
	public JulietResponse SendPicture(String itemID, String picUri, boolean isSecret,String secretMeta,
		String photoFormat, int width, int height, String meta) {
		JulietResponse response = new JulietResponse();

		HashMap<String, String> params = new HashMap<String, String>();

		if (width != 0)
			params.put("width", "" + width);
		if (height != 0)
			params.put("height", "" + height);
		if (isSecret) {
			params.put("secret", isSecret ? "1" : "0");
			params.put("secretMeta", secretMeta);
		}

		if (meta != null)
			params.put("mediaMeta",meta);

		JulietResponse postResponse = postMedia(JulietConfig.MEDIA_URL, itemID, picUri,
			"image/" + photoFormat, params);

		Trace.d(TAG, "postResponse is " + postResponse);

		if (postResponse.didSucceed()) {
			JSONObject jsonResult = (JSONObject) postResponse.getData();
			JSONArray events = new JSONArray();
			try {
				if (jsonResult.has("events")) {
					events = jsonResult.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			// An upload the server accepted but answered without events still returns a failed
			// response, because postMedia's success only means a JSON body arrived.
			if (events.length() > 0) {
				try {
					JSONObject item = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	/**
	 * Uploads a rendered map image to the location URL, with the optional mapData string as a text
	 * part; the reply is handled as in SendPicture, taking the first event as data.
	 */
	public JulietResponse SendLocation(String itemID,String mapPicturePath, String format, String mapData) {
		JulietResponse response = new JulietResponse();

		HashMap<String, String> params = new HashMap<String, String>();
		if (mapData != null) {
			params.put("mapData", mapData);
		}


		JulietResponse postResponse = postMedia(JulietConfig.LOCATION_URL, itemID, mapPicturePath, "image/" + format,
			params);

		if (postResponse.didSucceed()) {
			JSONObject jsonResult = (JSONObject) postResponse.getData();
			JSONArray events = new JSONArray();
			try {
				if (jsonResult.has("events")) {
					events = jsonResult.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			if (events.length() > 0) {
				try {
					JSONObject item = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	/**
	 * Defaults the container to mp4, giving MIME type video/mp4.
	 */
	public JulietResponse SendVideo(String itemID,String videoPath, int length) {
		return SendVideo(itemID, videoPath, length, "mp4");
	}
	
	/**
	 * Uploads a video, sending its length as mediaLength, which is left out when 0. Like
	 * SendPicture, it returns the first event from the reply's "events" array as data.
	 */
	public JulietResponse SendVideo(String itemID,String videoPath, int length, String videoFormat) {
		JulietResponse response = new JulietResponse();

		HashMap<String, String> params = new HashMap<String, String>();

		if (length != 0)
			params.put("mediaLength", "" + length);

		JulietResponse postResponse = postMedia(JulietConfig.MEDIA_URL, itemID, videoPath, "video/" + videoFormat, params);

		if (postResponse.didSucceed()) {
			JSONObject jsonResult = (JSONObject) postResponse.getData();
			JSONArray events = new JSONArray();
			try {
				if (jsonResult.has("events")) {
					events = jsonResult.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			if (events.length() > 0) {
				try {
					JSONObject item = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(item);
					Trace.d(TAG, "The item is " + item);
					String filePath = item.getString("file");
					int fragmentIndex = filePath.indexOf('?');
					if (fragmentIndex == -1)
						filePath.length();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	/**
	 * Defaults the container to mp4, giving MIME type audio/mp4.
	 */
	public JulietResponse SendAudio(String itemID,String audioPath, int length) {
		return SendAudio(itemID, audioPath, length, "mp4");
	}
	
	/**
	 * Uploads an audio file, sending mediaLength unless it is 0, and returns the first event of
	 * the reply as data, as SendVideo does.
	 */
	public JulietResponse SendAudio(String itemID,String audioPath, int length, String audioFormat) {
		JulietResponse response = new JulietResponse();

		HashMap<String, String> params = new HashMap<String, String>();

		if (length != 0)
			params.put("mediaLength", "" + length);
		
		JulietResponse postResponse = postMedia(JulietConfig.MEDIA_URL, itemID, audioPath, "audio/" + audioFormat, params);
		if (postResponse.didSucceed()) {
			JSONObject jsonResult = (JSONObject) postResponse.getData();
			
			JSONArray events = new JSONArray();
			try {
				if (jsonResult.has("events")) {
					events = jsonResult.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			if (events.length() > 0) {
				try {
					JSONObject item = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(item);
					Trace.d(TAG, "The item is " + item);
					String filePath = item.getString("file");
					int fragmentIndex = filePath.indexOf('?');
					if (fragmentIndex == -1)
						filePath.length();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return response;
	}

	/**
	 * Posts to the nudge URL with no params of its own; genericHTTPOperation still adds
	 * authenticationToken and userID. shouldRetry is cleared at the top and never set again, so
	 * exactly one request is made. On a non-200 status or an IOException it runs authenticate(),
	 * which may store a fresh token for later calls, but this nudge is not resent.
	 */
	public JulietResponse SendNudge() {
        boolean shouldRetry = true;
        JulietResponse response = new JulietResponse();
        while (shouldRetry) {
            try {
                shouldRetry = false;
                HttpURLConnection connection = post(JulietConfig.NUDGE_URL);
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        Trace.d(TAG, "Nudge sent successfully.");
                        InputStream is = connection.getInputStream();
                        ByteArrayBuffer baf = new ByteArrayBuffer(1);

                        try {
                            int current;
                            while( (current = is.read()) != -1){
                                baf.append((byte)current);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }

                        try {
                            JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
                            JSONArray events;
                            if (result.has("events")) {
                                events = result.getJSONArray("events");
                                // events[0] is taken without a length check, so an empty array
                                // throws JSONException, which is caught and leaves the response
                                // failed.
                                JSONObject item = events.getJSONObject(0);
                                response.setSucceeded(true);
                                response.setData(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        shouldRetry = false;
                        authenticate();
                        Trace.d(TAG, "The response code is " + connection.getResponseCode());
                        break;
                }

                if (connection != null)
                    connection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                Trace.d(TAG, "Authenticate and try again");
                authenticate();
                shouldRetry = false;
            }
        }

        return response;
    }
	
	/**
	 * Sends a sticker as two integer params; for example, pack 2 and sticker 7 post pack=2 and
	 * sticker=7 in the form body, in map order. Like SendNudge, it makes one request only, and the
	 * first event becomes the data when the reply's events array is non-empty.
	 */
	public JulietResponse SendSticker(int pack, int sticker) {
		boolean shouldRetry = true;

		JulietResponse response = new JulietResponse();

		Trace.d(TAG, "Juliet is sending a sticker to romeo. " + pack + ", " + sticker);

		while ( shouldRetry ) {
			try {
				shouldRetry = false;

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("pack", "" + pack);
				params.put("sticker", "" + sticker);

				HttpURLConnection connection = post(JulietConfig.STICKER_URL, params);
				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						Trace.d(TAG, "Sticker sent successfully.");
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while( (current = is.read()) != -1){
								baf.append((byte)current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						try {
							JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
							JSONArray events;
							if (result.has("events")) {
								events = result.getJSONArray("events");
								if (events.length() > 0) {
									JSONObject item = events.getJSONObject(0);
									response.setSucceeded(true);
									response.setData(item);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}					
						break;
					default:
						shouldRetry = false;
						authenticate();
						Trace.d(TAG, "The sticker response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				shouldRetry = false;
			}
		}

		return response;		
	}
	
	/**
	 * Posts the text, left out when message is null, and returns the first event of the reply.
	 * Like SendNudge, it makes one request, with authenticate() run on any failure.
	 */
	public JulietResponse SendMessage(String message) {
		boolean shouldRetry = true;
		JulietResponse response = new JulietResponse();

		Trace.d(TAG, "Juliet is sending a message to romeo.");

		while (shouldRetry) {
			try {
				shouldRetry = false;

				HashMap<String, String> params = new HashMap<String, String>();
				if (message != null)
					params.put("text", message);

				HttpURLConnection connection = post(JulietConfig.MESSAGE_URL, params);
				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						Trace.d(TAG, "Message sent successfully.");
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						try {
							JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
							JSONArray events;
							if (result.has("events")) {
								events = result.getJSONArray("events");
								if (events.length() > 0) {
									JSONObject item = events.getJSONObject(0);
									response.setSucceeded(true);
									response.setData(item);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						shouldRetry = false;
						authenticate();
						Trace.d(TAG, "The message response code is " + connection.getResponseCode());
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				shouldRetry = false;
			}
		}

		return response;
	}

	/**
	 * Uploads a file as image/png with no item id, so no progress broadcasts are sent. The
	 * postMedia response is returned unchanged, so its data is the whole reply object rather than
	 * a single event.
	 */
	public JulietResponse SendMedia(String picUri) {
		Trace.d(TAG, "Juliet is sending a media (" + picUri + ") to romeo.");
		return postMedia(JulietConfig.MEDIA_URL, null, picUri,"image/png", null);
	}

	/**
	 * Uploads the photo as image/jpg and treats the reply object as user data. The partner's old
	 * photo URL is captured before UpdateUser overwrites it, so a change can be seen. The user's
	 * own photo is refreshed with false whenever a URL exists. The partner's is refreshed with
	 * true only when its URL changed, ignoring case, and is deleted when the URL is now null.
	 */
	public JulietResponse SendProfilePhoto(String picUri) {
		Trace.d(TAG, "Juliet is sending a profile photo (" + picUri + ") to romeo.");
		JulietResponse response = postMedia(JulietConfig.PROFILE_PHOTO_URL,  null, picUri,"image/jpg", null);
    	if( response.didSucceed() ) {	
			User user =  User.GetInstance(context);			
			
			// With no earlier partner this stays "", so any non-null partner URL after the update
			// compares as changed and is refreshed.
			String oldOtherProfilePhotoPath = "";
			if( user.getOther() != null )
				oldOtherProfilePhotoPath = user.getOther().getPhotoURL();			
			JSONObject userData = (JSONObject)response.getData();
			user.UpdateUser(userData);

			if( user.getPhotoURL() == null )
				MediaHelper.deleteProfilePhoto( context, user);
			else
				MediaHelper.refreshProfilePhoto( context, user, false);
			
			if( user.getOther() != null ) {
				String newProfilePhotoPath = user.getOther().getPhotoURL();
				if( newProfilePhotoPath == null )
					MediaHelper.deleteProfilePhoto(context, user.getOther());
				else if( !newProfilePhotoPath.equalsIgnoreCase(oldOtherProfilePhotoPath) )
					MediaHelper.refreshProfilePhoto(context, user.getOther(), true);
			}
    		
    	}
		
		return response;
	}
	
	/**
	 * Posts the given fields to the user URL once, without authenticate-and-retry, and on 200
	 * feeds the whole reply into User.UpdateUser before returning it as data. A null params map
	 * works because genericHTTPOperation substitutes an empty one; a non-null map gains
	 * authenticationToken and userID entries.
	 */
	public JulietResponse UpdateUserData(HashMap<String,String> params) {
		
		JulietResponse response = new JulietResponse();
		
		Trace.d(TAG, "Juliet is updating user data.");
		
		try {			
			HttpURLConnection connection = post(JulietConfig.USER_URL, params);
			
			switch (connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					Trace.d(TAG, "User data updated successfully.");
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					
					try {
						int current;
						while( (current = is.read()) != -1){
						    baf.append((byte)current);
						}
					
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();						
						} catch (IOException e) {
						}
					}
					
					try {
						JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
						User user = User.GetInstance(context);
						user.UpdateUser(result);
						response.setSucceeded(true);
						response.setData(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
					break;
				default:
					Trace.d(TAG, "The message response code is " + connection.getResponseCode());
				break;
			}
			
			if (connection != null)
				connection.disconnect();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return response;
	}
	
	/**
	 * Cancels this user's pending pair request. Success needs status 200 and a "result" of
	 * "success", in any case; the stored invite and its local video are then cleared on User. An
	 * absent "result" key makes getString throw JSONException, which is caught and leaves the
	 * response failed. One request only.
	 */
	public JulietResponse cancelPair() {
		boolean shouldRetry = true;
		JulietResponse response = new JulietResponse();

		Trace.d(TAG, "Cancelling a pair request.");

		while (shouldRetry) {
			try {
				shouldRetry = false;
				User user = User.GetInstance(context);
				HashMap<String, String> params = new HashMap<String, String>();

				if ( user.getAuthenticationToken() != null ) {
					params.put("authenticationToken", user.getAuthenticationToken());
				}

				HttpURLConnection connection = post(JulietConfig.PAIR_CANCEL_URL, params);

				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						Trace.d(TAG, "Pair successfully cancelled.");
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						String status = null;
						JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
						status = result.getString("result");
						if (status != null && status.equalsIgnoreCase("success")) {
							user.setLastInviteLocalVideo(null);
							user.setLastInvite(null);
							response.setSucceeded(true);
						} else {
							Trace.d(TAG, "The pair cancel result was not a success. ");
						}
						break;
					default:
						shouldRetry = false;
						Trace.d(TAG, "The pair cancel response code is " + connection.getResponseCode());
						authenticate();
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Pair cancel Authenticate and try again");
				authenticate();
				shouldRetry = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		return response;
	}

	/**
	 * Checks for a network first and returns that failure with its message as is. Otherwise it
	 * posts the email once, with no authenticate step or retry, and succeeds when the reply's
	 * result is "success".
	 */
	public JulietResponse resetPassword(String email) {
		Trace.d(TAG, "Reset Password.");

		JulietResponse response = checkConnection();

		if ( response.didSucceed() == false )
			return response;

		response = new JulietResponse();

		try {

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("email", email);

			HttpURLConnection connection = post(JulietConfig.PASSWORD_RESET_URL, params);

			switch (connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					Trace.d(TAG, "Password reset successfully.");
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);

					try {
						int current;
						while ((current = is.read()) != -1) {
							baf.append((byte) current);
						}

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
						}
					}

					String status = null;
					JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
					status = result.getString("result");
					if (status != null && status.equalsIgnoreCase("success")) {
						response.setSucceeded(true);
					} else {
						Trace.d(TAG, "Password reset was not a success. ");
					}
					break;
				default:
					Trace.d(TAG, "The pair cancel response code is " + connection.getResponseCode());
					break;
			}

			if (connection != null)
				connection.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Declines a pair request from otherID. On a "success" result it applies any returned user and
	 * poll data, then calls user() for a full refresh, so a successful call makes two round trips.
	 * Unlike cancelPair, an absent "result" key is tolerated and simply means failure.
	 */
	public JulietResponse ignorePair(String userID) {
		boolean shouldRetry = true;
		JulietResponse response = new JulietResponse();

		Trace.d(TAG, "Ignoring a pair request.");

		while (shouldRetry) {
			try {
				shouldRetry = false;
				User user = User.GetInstance(context);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("otherID", userID);
				if ( user.getAuthenticationToken() != null ) {
					params.put("authenticationToken", user.getAuthenticationToken());
				}

				HttpURLConnection connection = post(JulietConfig.PAIR_IGNORE_URL, params);

				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						Trace.d(TAG, "Pair successfully ignored.");
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
						String status = null;
						if (result.has("result"))
							status = result.getString("result");
						if (status != null && status.equalsIgnoreCase("success")) {
							if (result.has("user")) {
								JSONObject userData = (JSONObject) result.get("user");
								user.UpdateUser(userData);
							}
							if (result.has("poll")) {
								JSONObject poll = result.getJSONObject("poll");
								JulietConfig.updatePollArguments(poll);
							}
							user();
							response.setSucceeded(true);
						} else {
							Trace.d(TAG, "The ignore pair result was not a success. ");
						}
						break;
					default:
						shouldRetry = false;
						Trace.d(TAG, "The pair ignore response code is " + connection.getResponseCode());
						authenticate();
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Pair ignore Authenticate and try again");
				authenticate();
				shouldRetry = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return response;

	}
	
    /**
     * Posts to the unpair URL. On a "success" result it applies the returned user and poll data,
     * then wipes the local tables, the in-memory lists and both sync timestamps through
     * clearLocalData, so the next sync of either table starts from scratch. Any other status, or
     * an IOException, runs authenticate() without resending.
     */
    public JulietResponse unpair() {
		
		JulietResponse response = new JulietResponse();
		User user = User.GetInstance(context);
		int responseCode = 0;
		
		HashMap<String,String> params = new HashMap<String,String>();
		String authenticationToken = user.getAuthenticationToken();
		
		if( authenticationToken != null )
			params.put("authenticationToken", authenticationToken);

		HttpURLConnection connection = post(JulietConfig.UNPAIR_URL, params );
		
		try {
			responseCode = connection.getResponseCode();
			
			Trace.d(TAG, "Unairing response code is " + responseCode);
			
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK: 
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
			
					try {
						int current;
						while( (current = is.read()) != -1){
						    baf.append((byte)current);
						}
					
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();						
						} catch (IOException e) {
						}
					}
					
					JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
					// getString throws JSONException when "result" is absent; that skips
					// clearLocalData and leaves the response failed.
					String status = result.getString("result");
					
					if ( status != null && status.equalsIgnoreCase("success"))
					{
						if( result.has("user")) {
							JSONObject userData = (JSONObject)result.get("user");
							
							user.UpdateUser(userData);
							user.Print();
						}
						
						if( result.has("poll")) {
							JSONObject poll = result.getJSONObject("poll");
							if( poll != null )
								JulietConfig.updatePollArguments(poll);
						}
						
						clearLocalData();
						response.setSucceeded(true);
					}
					else
					{
						Trace.d(TAG, "The unpair result was not a success. ");
					}
					break;
				default:
					Trace.d(TAG, "The unpairing response code is " + connection.getResponseCode());
					authenticate();
					break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			authenticate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (connection != null)
			connection.disconnect();
		
		return response;
	}

	/**
	 * Uploads the recorded video at fileUrl as video/3gp with otherID set to userName. It makes up
	 * to two attempts. A failed upload, an absent result key or a result other than "success" runs
	 * authenticate() and moves on to the next attempt. A JSON error moves on without
	 * authenticating, and success breaks out. The message comes from the server's "error" key when
	 * present, otherwise from romeo_pairing_error.
	 */
	public JulietResponse pair(String fileUrl, String userName) {
		JulietResponse result = new JulietResponse();
		// Trace: a first reply holding only an "error" key stores that text, authenticates and
		// loops; a second failure ends the loop with succeeded still false.
		for (int pairAttempts = 0; pairAttempts < 2; pairAttempts++) {
			User user = User.GetInstance(context);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("otherID", userName);

			if (user.getAuthenticationToken() != null)
				params.put("authenticationToken", user.getAuthenticationToken());

			JulietResponse postResponse = postMedia(JulietConfig.PAIR_URL, null,
				fileUrl, "video/3gp", params); 

			if (postResponse.didSucceed()) {
				try {

					JSONObject jsonResult = (JSONObject) postResponse.getData();
					if (!jsonResult.has("result")) {
						if (jsonResult.has("error")) {
							result.setErrorMessage(jsonResult.getString("error"));
							authenticate();
							continue;
						} else {
							result.setErrorMessage(context.getResources().getString(R.string.romeo_pairing_error));
							authenticate();
							continue;
						}
					}

					String status = jsonResult.getString("result");
					if (status == null || !status.equalsIgnoreCase("success")) {
						result.setErrorMessage(context.getResources().getString(R.string.romeo_pairing_error));
						authenticate();
						continue;
					}

					if (jsonResult.has("user")) {
						parseUserData(jsonResult.getJSONObject("user"), user);
					}

					if (jsonResult.has("poll")) {
						JSONObject poll = jsonResult.getJSONObject("poll");
						JulietConfig.updatePollArguments(poll);
					}
					result.setSucceeded(true);
					break;
				} catch (JSONException e1) {
					e1.printStackTrace();
					continue;
				}
			} else {
				authenticate();
			}
		}

		return result;
	}

    /**
     * GETs the current user record. The user, base, db and poll sections are applied only while
     * User reports a logged-in state, but status 200 marks success either way. A logged-out caller
     * therefore gets success with nothing applied. Any other status runs authenticate() once
     * without resending.
     */
    public JulietResponse user() {
		boolean shouldRetry = true;
		JulietResponse response = new JulietResponse();
		
		while( shouldRetry ) {
			try {
				shouldRetry = false;

				HttpURLConnection connection = get(JulietConfig.USER_URL, null);

				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						User user = User.GetInstance(context);
						// Decoded with the platform default charset, whereas most other calls here
						// decode replies as UTF-8.
						JSONTokener tokener = new JSONTokener(new String(baf.buffer()));

						while (tokener.more()) {
							Object v = tokener.nextValue();

							if (v instanceof JSONObject) {
								JSONObject result = (JSONObject) v;

								if (user.isLoggedIn()) {
									if (result.has("user")) {
										parseUserData(result.getJSONObject("user"), user);
									}

									if (result.has("base")) {
										JulietConfig.updateBaseArguments(result.getString("base"));
									}

									if (result.has("db")) {
										JSONObject db = (JSONObject) result.get("db");
										JulietConfig.updateDbArguments(db);
									}
									if (result.has("poll")) {
										JSONObject poll = result.getJSONObject("poll");
										JulietConfig.updatePollArguments(poll);
									}
								}
							}
						}

						response.setSucceeded(true);
						break;
					default:
						Trace.d(TAG, "The response code is " + connection.getResponseCode());
						authenticate();
						break;
				}

				if (connection != null)
					connection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				shouldRetry = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
	
	/**
	 * GETs any URI and returns the body as a string. The stream is wrapped in GZIPInputStream
	 * unless it already is one, so the body must be gzip data. GZIPInputStream reads the header in
	 * its constructor, so a plain body throws there, outside the inner try, and the outer catch
	 * returns a failed response. get() still adds authenticationToken to the query.
	 */
	public JulietResponse basicGet(String uri) {
		JulietResponse response = new JulietResponse();
		try {

			HashMap<String,String> params = new HashMap<String,String>();

			HttpURLConnection connection = get(uri, params);

			switch (connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					Trace.d(TAG, "Basic get successfull.");
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					
					if( is != null ) {
						if( !(is instanceof GZIPInputStream) ) {
							is = new GZIPInputStream(is);
						}
					}
					
					try {
						int current;
						while( (current = is.read()) != -1){
						    baf.append((byte)current);
						}
					
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();						
						} catch (IOException e) {
						}
					}
					response.setSucceeded(true);
					// The text is decoded with the platform default charset.
					response.setData(new String(baf.toByteArray()));
					break;
				default:
					Trace.d(TAG, "The message response code is " + connection.getResponseCode());
				break;
			}
			
			if (connection != null)
				connection.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return response;
	}

    /**
     * Convenience overload that sends no extra headers.
     */
    public HttpURLConnection get(String uri, HashMap<String,String> params) {
    	return get(uri, params, null);
    }

	/**
	 * Appends every non-null param as key=URLEncoded(value)& after a ?; for example, {limit=20}
	 * gives uri?limit=20&authenticationToken=<token>& in map order, and empty params give a
	 * trailing "?". The caller's map gains authenticationToken, but userID is not added, unlike
	 * for POST. Any exception pauses 500 ms and retries, up to three attempts. This includes the
	 * ClassCastException thrown for a non-https URI. The last connection, which may be null or
	 * failed, is returned.
	 */
	public HttpURLConnection get(String uri, HashMap<String,String> params, HashMap<String,String> headers) {

		boolean shouldRetryOnFailure;
		// allow user to pass in no params and potentially still have an authenticationToken in
		// the request
		if( params == null ) {
			params = new HashMap<String,String>();
		}

    	User user = User.GetInstance(context);
		String authenticationToken = user.getAuthenticationToken();

		// if we have an authenticationToken
		if( authenticationToken != null )
			// add it to the params
			params.put("authenticationToken", authenticationToken);

		// the connection handed back to the caller
		HttpsURLConnection httpCon = null;

		// keep track of how many times we've tried
    	int attemptCount = 0;

		do {
			// set to false until we determine we should retry
			shouldRetryOnFailure = false;
	        // setUpSSL runs before each attempt opens its connection, so the keep-alive setting is
	        // in place for every try.
	        try {
	        	setUpSSL();
	        	
				StringBuffer query = new StringBuffer();
				Iterator<String> keysItr = params.keySet().iterator();
				
				// walk through the params, encoding them into a query
				while( keysItr.hasNext() ) { 
					String key = keysItr.next();
					String value = params.get(key);
					
					if( value != null )
						query.append( String.format("%s=%s&",
							key, URLEncoder.encode( value, "UTF-8" )));
				}
				
		        // create our url instance with the query appended to our uri
		        URL url = new URL(uri + "?" + query.toString());
				httpCon = (HttpsURLConnection) url.openConnection();
				
				httpCon.setRequestMethod("GET");
				httpCon.setRequestProperty("x-juliet-ver", "1.7");
				httpCon.setRequestProperty("Accept-Charset", "UTF-8");
				httpCon.setRequestProperty("User-Agent", JulietConfig.CUSTOM_USER_AGENT);

				// if we have passed in headers
				if( headers != null ) {
					// walk through and set each header
					Iterator<String> headersKeysItr = headers.keySet().iterator();
					while( headersKeysItr.hasNext() ) {
						String key = headersKeysItr.next();
						httpCon.setRequestProperty(key, headers.get(key));
					}
				}
				
				// Reading the response code here sends the request inside the try, so network
				// failures count toward the retry loop; HttpURLConnection keeps the code, so
				// callers reading it again get the same value.
				httpCon.getResponseCode();
	        } catch (Exception e) { 
        		// set up to go through loop again
	        	shouldRetryOnFailure = true;
	        	
	        	// wait a bit before next try
	        	try {
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
	        }
		} while( ++attemptCount < HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT && shouldRetryOnFailure );
        
		return httpCon;
	}
	
	/**
	 * Re-authenticates with the stored password and device key. It returns null, not a response
	 * object, when an authentication is already running. Every caller in this class ignores the
	 * return value.
	 */
	public JulietResponse authenticate() {
		JulietResponse response = null;

		if( authenticationInProgress ) {
			Trace.d(TAG, "Authentication already in progress");
		}
		else {
			authenticationInProgress = true;

			Trace.d(TAG, "Authenticating with no params");

			User user = User.GetInstance(context);
			response = authenticate( user.getPassword(), user.getDeviceKey());

			authenticationInProgress = false;
		}
		
		return response;
	}

	/**
	 * Needs a stored userID, which genericHTTPOperation adds to the params; without one it fails
	 * at once with romeo_authentication_error and sends nothing. On 200 it marks the user logged
	 * in and stores a new authenticationToken if given. It then applies the user, poll, base and
	 * db sections in that order. Any other status, I/O error or JSON error yields the same
	 * localized message, and the old token stays in place.
	 */
	public JulietResponse authenticate(String secretKey, String deviceKey) {
		JulietResponse response = new JulietResponse();
		User user = User.GetInstance(context);

		// ensure that we have a user id
		if (user.getUserID() == null) {
			response.setSucceeded(false);
			response.setErrorMessage(context.getResources().getString(R.string.romeo_authentication_error));
		}
		else {
			HashMap<String, String> params = new HashMap<String, String>();

			if (secretKey != null)
				params.put("secretKey", secretKey);
	
			if (deviceKey != null)
				params.put("deviceKey", deviceKey);

			Trace.d(TAG, "Authenticating with the given keys");
			
			HttpURLConnection connection = post(JulietConfig.AUTHENTICATE_URL, params);
			
			try {
				int responseCode = connection.getResponseCode();
				Trace.d(TAG, "Authentication response code is " + responseCode);

				switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						InputStream is = connection.getInputStream();
						ByteArrayBuffer baf = new ByteArrayBuffer(1);

						try {
							int current;
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}

						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
							}
						}

						JSONObject result = new JSONObject(new String(baf.buffer()));
						user.setLoggedIn(true);

						if (result.has("authenticationToken")) {
							String authenticationToken = result.getString("authenticationToken");
							user.setAuthenticationToken(authenticationToken);
						}

						if (result.has("user")) {
							parseUserData(result.getJSONObject("user"), user);
						}
						if (result.has("poll")) {
							JSONObject poll = result.getJSONObject("poll");
							JulietConfig.updatePollArguments(poll);
						}
						if (result.has("base")) {
							JulietConfig.updateBaseArguments(result.getString("base"));
						}
						if (result.has("db")) {
							JSONObject db = (JSONObject) result.get("db");
							JulietConfig.updateDbArguments(db);
						}
						response.setSucceeded(true);

						break;
					default:
						Trace.d(TAG, "Authentication failed with error code " + responseCode);
						response.setErrorMessage(context.getResources().getString(R.string.romeo_authentication_error));

						break;
				}

			} catch (IOException e) {
				e.printStackTrace();

				response.setErrorMessage(context.getResources().getString(R.string.romeo_authentication_error));
			} catch (JSONException e) {
				e.printStackTrace();

				response.setErrorMessage(context.getResources().getString(R.string.romeo_authentication_error));
			}
			
			if (connection != null)
				connection.disconnect();
		}

		return response;
	}
	
	/**
	 * Checks the network, then posts name, email, secret key and gender, each left out when null.
	 * On 200 with result "success" it stores the token, user data, photos, poll and db settings.
	 * It then calls login(email, secretKey), so the email serves as login's userID, login's reply
	 * replaces what was just stored, and login's outcome is not checked. On other statuses the
	 * server's "error" text becomes the message.
	 */
	public JulietResponse register(String name, String email, String secretKey, String gender) {
		JulietResponse result = checkConnection();
		
		if( result.didSucceed() == false )
			return result;
		
		result = new JulietResponse();
		User user = User.GetInstance(context);

		HashMap<String,String> params = new HashMap<String,String>();
		
		if( name != null )
			params.put("userName", name);
		
		if( email != null )
			params.put("userEmail", email);
		
		if( secretKey != null )
			params.put("secretKey", secretKey );
		
		if( gender != null )
			params.put("gender", gender );
		
		Trace.d(TAG, new StringBuilder("Registering with ").append(name) .append(", ") .append(email).toString());
		
		HttpURLConnection connection = post(JulietConfig.REGISTER_URL, params);
		
		try {
			int responseCode = connection.getResponseCode();
			
			Trace.d(TAG, new StringBuilder("Register response code is ").append(responseCode).toString());
			
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK: 
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
			
					try {
						int current;
						while( (current = is.read()) != -1){
						    baf.append((byte)current);
						}
					
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();						
						} catch (IOException e) {
						}
					}
					
					JSONObject response = new JSONObject(new String(baf.buffer()));
					String status = response.getString("result");
					// A 200 reply whose result is not "success" leaves the response failed without
					// any error message, while an absent "result" key throws and gives
					// signup_failed.
					if (status.equalsIgnoreCase("success"))
					{
						String authenticationToken = null;
						if( response.has("authenticationToken") ) {
							authenticationToken = response.getString("authenticationToken");
							if( authenticationToken != null )
								user.setAuthenticationToken(authenticationToken);
						}
						if( response.has("user") ) {
							JSONObject userJsonObject = response.getJSONObject("user");
							if( userJsonObject != null )
								user.UpdateUser(userJsonObject);
							// Both photos are refreshed with true unconditionally here, whereas
							// parseUserData refreshes only when a URL changed.
							MediaHelper.refreshProfilePhoto(context, user, true);
							if( user.getOther() != null )
								MediaHelper.refreshProfilePhoto(context, user.getOther(), true);
						}
						if( response.has("poll")) {
							JSONObject poll = response.getJSONObject("poll");
							if( poll != null )
								JulietConfig.updatePollArguments(poll);
						}
						
						if( response.has("db") ) {
							JSONObject db = (JSONObject)response.get("db");
							JulietConfig.updateDbArguments(db);
						}
						
						result.setSucceeded(true);
						
						login( email, secretKey);
					}
					break;
				default:
					is = connection.getErrorStream();
					if( is == null )
						is = connection.getInputStream();
					if( is != null ) {
						baf = new ByteArrayBuffer(1);
				
						try {
							int current;
							while( (current = is.read()) != -1){
							    baf.append((byte)current);
							}
						
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();						
							} catch (IOException e) {
							}
						}
						
						JSONObject errorObject = new JSONObject(new String(baf.buffer()));
						if( errorObject.has("error")) {
							String errorMessage = errorObject.getString("error");
							result.setErrorMessage(errorMessage);
						}
						else
							result.setErrorMessage(context.getResources().getString( R.string.signup_failed));
					}
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.setErrorMessage(context.getResources().getString( R.string.signup_failed));
		} catch (JSONException e) {
			e.printStackTrace();
			result.setErrorMessage(context.getResources().getString( R.string.signup_failed));
		}
		
		if (connection != null)
			connection.disconnect();

		return result;
	}
	
	/**
	 * Signs in with userID and password plus the device key from JulietConfig. On 200 it wipes all
	 * local data, then stores the token, the password, user data, photos, poll, base and db
	 * settings, and finally marks the user logged in. A non-200 status gives romeo_login_error. An
	 * IOException gives romeo_login_invalid_combination instead.
	 */
	public JulietResponse login(String userID, String password ) {
		JulietResponse result = checkConnection();
		
		if( result.didSucceed() == false )
			return result;
		
		result = new JulietResponse();
		User user = User.GetInstance(context);

		HashMap<String,String> params = new HashMap<String,String>();
		
		if( userID != null )
			params.put("userID", userID );

		if( password != null )
			params.put("secretKey", password );
		
		// The device key sent at login comes from JulietConfig, whereas the no-argument
		// authenticate() sends the device key stored on User.
		params.put("deviceKey", JulietConfig.getDeviceKey() );
		
		HttpURLConnection connection = post(JulietConfig.LOGIN_URL, params);
		
		try {
			int responseCode = connection.getResponseCode();
			
			Trace.d(TAG, new StringBuilder("Login response code is ").append(responseCode).toString());
			
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK: 
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
			
					try {
						int current;
						while( (current = is.read()) != -1){
						    baf.append((byte)current);
						}
					
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();						
						} catch (IOException e) {
						}
					}
					
					JSONObject response = new JSONObject(new String(baf.buffer()));
					
					// Runs only after the body has parsed as JSON, so a malformed reply fails with
					// romeo_login_error and leaves the previous account's local data in place.
					clearLocalData();
					
					String authenticationToken = null;
					if( response.has("authenticationToken") ) {
						authenticationToken = response.getString("authenticationToken");
						if( authenticationToken != null )
							user.setAuthenticationToken(authenticationToken);
					}
					if( response.has("user") ) {
						JSONObject userJsonObject = response.getJSONObject("user");
						if( userJsonObject != null ) {
							// The password is stored only when the reply carries a user object;
							// the no-argument authenticate() later sends it as the secretKey.
							user.setPassword(password);
							user.UpdateUser(userJsonObject);
							MediaHelper.refreshProfilePhoto(context, user, true);
							if( user.getOther() != null )
								MediaHelper.refreshProfilePhoto(context, user.getOther(), true);
						}
					}					
					if( response.has("poll")) {
						JSONObject poll = response.getJSONObject("poll");
						if( poll != null )
							JulietConfig.updatePollArguments(poll);
					}					
					if( response.has("base") ) {
						JulietConfig.updateBaseArguments(response.getString( "base" ));
					}
					
					if( response.has("db") ) {
						JSONObject db = (JSONObject)response.get("db");
						JulietConfig.updateDbArguments(db);
					}
					
					user.setLoggedIn(true);
					
					result.setSucceeded(true);
					break;
				default:
					Trace.d(TAG, new StringBuilder("Authentication failed with error code ").append(responseCode).toString());
					result.setErrorMessage(context.getResources().getString(R.string.romeo_login_error));

					break;
			}
		} catch (IOException e) {
			e.printStackTrace();			
			result.setErrorMessage(context.getResources().getString(R.string.romeo_login_invalid_combination));
		} catch (JSONException e) {
			e.printStackTrace();
			result.setErrorMessage(context.getResources().getString(R.string.romeo_login_error));
		}
		
		if (connection != null)
			connection.disconnect();

		return result;
	}

	/**
	 * Posts an empty form to the user URL, to which authenticationToken and userID are still
	 * added, and on 200 marks the user logged out. Whatever the server answered, it then cancels
	 * reminder alarms for every stored date item and clears all local data. The alarms are
	 * cancelled first because their item ids are read from the shared table that clearLocalData
	 * empties.
	 */
	public JulietResponse logout() {
		Trace.d("R", "logging out");

		JulietResponse result = new JulietResponse();
		User user = User.GetInstance(context);
		
		HashMap<String,String> params = new HashMap<String,String>();
		
		HttpURLConnection connection = post(JulietConfig.USER_URL, params );
		
		try {
			int responseCode = connection.getResponseCode();
			
			Trace.d(TAG, "Logout response code is " + responseCode);
			
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK: 
					InputStream is = connection.getInputStream();
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
			
					try {
						int current;
						while( (current = is.read()) != -1){
						    baf.append((byte)current);
						}					
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();						
						} catch (IOException e) {
						}
					}
					
					Trace.d(TAG, new String(baf.buffer()));
					user.setLoggedIn(false);
					result.setSucceeded(true);
					break;
				default:
					Trace.d(TAG, "Logout failed with error code " + responseCode);
					result.setErrorMessage(context.getResources().getString(R.string.romeo_logout_error));
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.setErrorMessage(context.getResources().getString(R.string.romeo_logout_error));
		}
		
		if (connection != null)
			connection.disconnect();

		JulietDBAdapter databaseHandler = JulietDBAdapter.GetInstance(context);
		// Only rows of type "date" are fetched, and only the DateItem instances among them have
		// their alarms cancelled.
		ArrayList<DataItem> items = databaseHandler.getAllDataFilteredByType(SHARED_DATA,
			"date");

		for (int itemCount = 0; itemCount < items.size(); ++itemCount) {
			DataItem item = items.get(itemCount);
			if (item instanceof DateItem)
				cancelAlarmsForDate((DateItem) item);
		}

		clearLocalData();
		return result;
	}

	/**
	 * Applies a user JSON object and keeps the cached profile photos in step. The old URLs are
	 * read before UpdateUser replaces them. Each photo is then deleted when its URL became null,
	 * or refreshed when the URL differs, ignoring case. Example: if the user's own URL goes from
	 * null to a value, equalsIgnoreCase(null) returns false and the photo is refreshed.
	 */
	private void parseUserData(JSONObject userData, User user) {
		String oldUserPhotoPath = user.getPhotoURL();
		String oldOtherPhotoPath = "";
		if (user.getOther() != null)
			oldOtherPhotoPath = user.getOther().getPhotoURL();
		user.UpdateUser(userData);
		if (user.getPhotoURL() == null)
			MediaHelper.deleteProfilePhoto(context, user);
		else if (!user.getPhotoURL().equalsIgnoreCase(oldUserPhotoPath))
			MediaHelper.refreshProfilePhoto(context, user, true);
		if (user.getOther() != null) {
			String newProfilePhotoPath = user.getOther().getPhotoURL();
			if (newProfilePhotoPath == null)
				MediaHelper.deleteProfilePhoto(context, user.getOther());
			else if (!newProfilePhotoPath.equalsIgnoreCase(oldOtherPhotoPath))
				MediaHelper.refreshProfilePhoto(context, user.getOther(), true);
		}
	}

	/**
	 * Empties every local copy of the data: it calls removeAllItems, deletes both tables, resets
	 * both sync timestamps and clears the five Vectors on User. Zero timestamps make
	 * hasSyncedDataAtLeastOnce false. They also make the next syncData a first sync that downloads
	 * everything with deleted rows excluded. Alarms are not touched here; logout cancels them
	 * separately.
	 */
	public void clearLocalData() {
		JulietDBAdapter databaseHandler = JulietDBAdapter.GetInstance(context);
		if (databaseHandler != null)
		{
			databaseHandler.removeAllItems();

			// remove all data from the tables
			databaseHandler.deleteAllData(SHARED_DATA);
			databaseHandler.deleteAllData(USER_DATA);

			// reset the timestamps for the tables since they are now empty
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// commit writes synchronously, so the zeroed timestamps are stored before this method
			// returns.
			sp.edit()
				.putLong(SHARED_DATA_UPDATED_AT, 0)
				.putLong(USER_DATA_UPDATED_AT, 0)
				.commit();

			User user = User.GetInstance(context);
			if (user != null) {
				Vector<DateItem> items = user.getDateItems();
				if (items != null)
					items.removeAllElements();
				Vector<TodoListItem> listItems = user.getTodoListItems();
				if (listItems != null)
					listItems.removeAllElements();
				Vector<TodoItem> todoItems = user.getTodoItems();
				if (todoItems != null)
					todoItems.removeAllElements();
				Vector<InAppPurchaseItem> inAppPurchaseItems = user.getInAppPurchaseItems();
				if (inAppPurchaseItems != null)
					inAppPurchaseItems.removeAllElements();
				Vector<UnlockItem> unlockItems = user.getUnlockItems();
				if (unlockItems != null)
					unlockItems.removeAllElements();
			}
		}		
	}
	
	/**
	 * Asks the server to drop a leftover c2dm push token, but only when the c2dmDeviceToken
	 * preference exists. That preference is removed only on status 200, so after a failure the
	 * clean-up is tried again on the next addPushRegistrationIfNeeded call. It makes one request
	 * per call; on failure it runs authenticate() without resending.
	 */
	public void cleanUpC2dm() {
		boolean shouldRetry = true;
		User user = User.GetInstance(context);

		
		String deviceToken = Preferences.getInstance(context).getString("c2dmDeviceToken", null);
		if( deviceToken != null ) {
			while( shouldRetry ) {
				try {
					shouldRetry = false;
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("c2dmToken", deviceToken);
					params.put("c2dmAction", "delete");
					params.put("userID", user.getUserID());
					if ( user.getAuthenticationToken() != null ) {
						params.put("authenticationToken", user.getAuthenticationToken());
					}

					HttpURLConnection connection = post(JulietConfig.USER_URL, params);

					switch (connection.getResponseCode()) {
						case HttpURLConnection.HTTP_OK:
							Trace.d(TAG, "Push registration removed successfully.");

							// Removed before the body is read, so a reply that then fails to parse
							// still counts as a completed clean-up.
							Preferences.getInstance(context).remove("c2dmDeviceToken");

							InputStream is = connection.getInputStream();
							ByteArrayBuffer baf = new ByteArrayBuffer(1);

							try {
								int current;
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}

							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
								}
							}

							try {
								JSONObject result = new JSONObject(new String(baf.buffer()));
								user.UpdateUser(result);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							shouldRetry = false;
							authenticate();
							Trace.d(TAG, "The response code is " + connection.getResponseCode());
							break;
					}

					if (connection != null)
						connection.disconnect();

				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					shouldRetry = false;
				}
			}
		}
	}
	
	/**
	 * Reads the stored gcmDeviceToken and asks the server to drop it. With no stored token there
	 * is nothing to remove, so the response is a success. The preference itself is left unchanged
	 * here.
	 */
	public JulietResponse removePushRegistrationIfNeeded() {
		JulietResponse response = new JulietResponse();

    	String deviceToken = Preferences.getInstance(context).getString("gcmDeviceToken", null);
    	
    	if( deviceToken != null ) {
    		response = removePushRegistrationIfNeeded(deviceToken);
    	} else {
			response.setSucceeded(true);
    	}
    	
    	return response;
	}
	
    /**
     * Sends gcmAction=delete for the given token. Success is set as soon as status 200 arrives,
     * before the body is parsed, so a malformed body still counts as success. The parsed reply is
     * applied to User through UpdateUser.
     */
    public JulietResponse removePushRegistrationIfNeeded(String registrationId) {
		boolean shouldRetry = true;

		JulietResponse response = new JulietResponse();
		User user = User.GetInstance(context);

		if( registrationId == null ) {
			response.setSucceeded(true);
		} else {
	
			while( shouldRetry ) {
				try {
					shouldRetry = false;
					HashMap<String,String> params = new HashMap<String,String>();
	
					params.put("gcmToken", registrationId);
					params.put("gcmAction", "delete");
					params.put("userID", user.getUserID());
					if( user.getAuthenticationToken() != null ) {
						params.put("authenticationToken", user.getAuthenticationToken() );
					}
					
					HttpURLConnection connection = post(JulietConfig.USER_URL, params);
					
					switch(connection.getResponseCode()) {
						case HttpURLConnection.HTTP_OK: 
							Trace.d(TAG, "Push registration removed successfully.");
							InputStream is = connection.getInputStream();
							ByteArrayBuffer baf = new ByteArrayBuffer(1);
					
							try {
								int current;
								while( (current = is.read()) != -1){
								    baf.append((byte)current);
								}
							
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();						
								} catch (IOException e) {
								}
							}
							
							try {
								response.setSucceeded(true);
								JSONObject result = new JSONObject(new String(baf.buffer()));
								user.UpdateUser(result);
							} catch (JSONException e) {
								e.printStackTrace();
							}					
							break;
						default:
							shouldRetry = false;
							authenticate();
							Trace.d(TAG, "The response code is " + connection.getResponseCode());
							break;
					}
					
					if (connection != null)
						connection.disconnect();
				
				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					shouldRetry = false;
				}
			}
		}
		
		return response;
	}

	/**
	 * Runs cleanUpC2dm first, then looks for registrationId among the "t" fields of the user's
	 * stored gcm data, ignoring case. If it is found, nothing is sent and the response succeeds.
	 * Otherwise the token is posted with gcmAction=add and the reply is applied to User. An entry
	 * without "t" throws JSONException, which is caught, and the scan moves to the next entry.
	 */
	public JulietResponse addPushRegistrationIfNeeded(String registrationId) {
		// do some quick c2dm registration clean up
		cleanUpC2dm();

		JulietResponse response = new JulietResponse();
		User user = User.GetInstance(context);
		// A null array is treated as the token not being found, so the add request is sent.
		JSONArray tokens = user.getGcmData();

		boolean foundToken = false;
		if (tokens != null) {
			for (int tokenCount = 0; tokenCount < tokens.length(); tokenCount++) {
				try {
					JSONObject tokenData = tokens.getJSONObject(tokenCount);
					String token = tokenData.getString( "t" );

					if (token.equalsIgnoreCase(registrationId)) {
						foundToken = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
		}

		if (foundToken) {
			response.setSucceeded(true);
		} else {
			boolean shouldRetry = true;
			while (shouldRetry) {

				try {
					shouldRetry = false;
					user = User.GetInstance(context);
					HashMap<String, String> params = new HashMap<String, String>();

					params.put("gcmToken", registrationId);
					params.put("gcmAction", "add");
					params.put("userID", user.getUserID());

					if (user.getAuthenticationToken() != null) {
						params.put("authenticationToken", user.getAuthenticationToken());
					}

					HttpURLConnection connection = post(JulietConfig.USER_URL, params);

					switch (connection.getResponseCode()) {
						case HttpURLConnection.HTTP_OK:
							Trace.d(TAG, "Push registration sent successfully.");
							InputStream is = connection.getInputStream();
							ByteArrayBuffer baf = new ByteArrayBuffer(1);

							try {
								int current;
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}

							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
								}
							}

							try {
								response.setSucceeded(true);
								JSONObject result = new JSONObject(new String(baf.buffer()));
								user.UpdateUser(result);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							shouldRetry = false;
							authenticate();
							Trace.d(TAG, "The response code is " + connection.getResponseCode());
							break;
					}

					if (connection != null)
						connection.disconnect();

				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					shouldRetry = false;
				}
			}
		}

		return response;
	}

    /**
     * Only logs the message; nothing else in this class acts on push payloads.
     */
    public void handlePushMessage(String message) {
		Trace.d(TAG, "Handling push message " + message);
  	}

	/**
	 * Sends a multipart POST through Apache HttpClient with three kinds of part: the
	 * authenticationToken, the file as "media-content" with the given MIME type, and each param as
	 * a UTF-8 text part. Unlike genericHTTPOperation, it does not add userID. Success means only
	 * that a response entity came back and parsed as a JSON object, which becomes the data. The
	 * HTTP status is never inspected, so callers look inside the object. No retry is made.
	 */
	private JulietResponse postMedia(String uri, String itemID, String relativePathToMedia, String mediaType, HashMap<String, String> params) {
		JulietResponse julietResponse = new JulietResponse();
		HttpClient httpclient = null;

		try {
			setUpSSL();
			// This first client only supplies default HttpParams; it is replaced below by a client
			// built on a thread-safe connection manager that uses the https and http schemes
			// registered here.
			httpclient = new DefaultHttpClient();

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", sf, 443));
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			httpclient.getParams().setParameter("http.useragent", JulietConfig.CUSTOM_USER_AGENT);
	
			HttpParams httpParams = httpclient.getParams();
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			httpclient = new DefaultHttpClient(cm, httpParams);

			HttpPost httppost = new HttpPost(uri);
	
			// initialize our string bodies for our authenticationToken
			User user = User.GetInstance(context);
			String authenticationToken = user.getAuthenticationToken();
			
			CustomMultiPartEntity mpEntity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
		            public void transferred(long num, long total) {
		            	// Progress is broadcast only for uploads tied to an itemID. Example: for
		            	// total 1000, twentyPercentOfTotal is 200. At num 0, current is 200 and
		            	// total becomes (1000+200)*1.02 = 1224, about 16%. At num 1000, current is
		            	// 1200, about 98%. The reported share therefore never starts at zero or
		            	// reaches full.
		            	if( itemID != null ) {
		            		// the progress starts at 20% of the total and the total is padded by 2%
		            		long totalRequested = total;
		            		long twentyPercentOfTotal = (long) ( totalRequested * 0.2 );
		            		total = total + twentyPercentOfTotal;
		            		
			                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			                Intent intent = new Intent();
			                intent.setAction("com.mivefen.juliet.progress_updates");
			                intent.putExtra("action", 6002);
			                intent.putExtra("itemID", itemID);
			                intent.putExtra("current",(int) ( num + twentyPercentOfTotal ) );
			                intent.putExtra("total",(int) (long) ( total * 1.02 ) );
			                lbm.sendBroadcast(intent);
		            	}
		            }
				}
			);
			
			if( authenticationToken != null ) {
				StringBody cbAuthenticationToken = new StringBody( authenticationToken );
				mpEntity.addPart("authenticationToken", cbAuthenticationToken);
			}
	
			// initialize our file bodies
			if( relativePathToMedia != null ) {
				// FileBody reads the file when the entity is written, so a file that does not
				// exist surfaces as an IOException from execute and is caught below with a failed
				// response.
				File pictureFile = new File( relativePathToMedia );
				
				FileBody cbFile = new FileBody( pictureFile, mediaType );
				mpEntity.addPart("media-content", cbFile);
			}
			
			if( params != null ) {
		        // add all the non-file params
		        Iterator<String> paramsKeysItr = params.keySet().iterator();
		        
		        while( paramsKeysItr.hasNext() ) {
		        	String key = paramsKeysItr.next();
		        	String value= params.get(key);
		            // Each param becomes its own text part named by its key, encoded as UTF-8.
		            mpEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
		        }
			}

			httppost.setEntity(mpEntity);
			HttpResponse res = httpclient.execute(httppost);
			HttpEntity resEntity = res.getEntity();

			if (resEntity != null) {
				InputStream is = resEntity.getContent();
				ByteArrayBuffer baf = new ByteArrayBuffer(1);

				try {
					int current;
					while ((current = is.read()) != -1) {
						baf.append((byte) current);
					}

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				Trace.d(TAG, "Result is " + new String(baf.buffer()));

				// A reply that is not a JSON object, such as an HTML error page, throws
				// JSONException here and leaves the response failed.
				JSONObject result = new JSONObject(new String(baf.buffer(), "UTF-8"));
				julietResponse.setSucceeded(true);
				julietResponse.setData(result);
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
			// The connection manager of the second client is shut down whether the upload
			// succeeded or threw, which closes its sockets.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}

		return julietResponse;
	}

	/**
	 * POST with no params of its own; genericHTTPOperation still sends authenticationToken and
	 * userID.
	 */
	private HttpURLConnection post(String uri) {
		return genericHTTPOperation("POST", uri, null, null);
	}

	/**
	 * Form POST; the params map passed in gains authenticationToken and userID.
	 */
	private HttpURLConnection post(String uri, HashMap<String,String> params) {
		return genericHTTPOperation("POST", uri, params, null);
	}
	
	/**
	 * Opens an HTTPS connection with the given method and, except for DELETE, writes all non-null
	 * params as a UTF-8 form body, for example text=hi&userID=<id>&. The caller's map is modified:
	 * a stored authenticationToken overwrites any caller value, while a caller-supplied userID is
	 * kept. This method never reads the response code; the exchange completes when the caller
	 * does. It returns null when the URL could not be built.
	 */
	private HttpURLConnection genericHTTPOperation(
		String requestMethod, String uri, HashMap<String,String> params, HashMap<String,String> headers) {
		
		boolean shouldRetryOnFailure;
		
    	User user = User.GetInstance(context);
		HttpsURLConnection httpCon = null;
		
		// if we have passed in params use them, otherwise start with an empty set
		if( params == null )
			params = new HashMap<String,String>();
		
		String authenticationToken = user.getAuthenticationToken();
		if( authenticationToken != null )
			params.put("authenticationToken", authenticationToken );
		
		String userID = user.getUserID();
		// The stored userID is only a default: a caller that already put "userID" keeps its own
		// value, even a null one, which the encoder below then skips.
		if( userID != null && !params.containsKey( "userID" ) )
			params.put("userID", userID );

		// assume that we do NOT want to retry by default
		shouldRetryOnFailure = false;
		
		// keep track of how many times we've tried
    	int attemptCount = 0;

		do {
	        try {
				// set up for loop
				shouldRetryOnFailure = false;

				// apply the connection workarounds
	        	setUpSSL();
	        	
				URL url = new URL(uri);			
				httpCon = (HttpsURLConnection) url.openConnection();
				httpCon.setRequestMethod(requestMethod);

				// DELETE requests carry no body, so their params, including the token, are not
				// sent; uploadDeletedDataItem puts updated_at into the URI instead.
				if (!requestMethod.equalsIgnoreCase("delete"))
					httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Accept-Charset", "UTF-8");
				httpCon.setRequestProperty("x-juliet-ver", "1.7"); // we are using juliet-communication ver 1.7
				httpCon.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				httpCon.setRequestProperty("User-Agent", JulietConfig.CUSTOM_USER_AGENT);
				
				// if we have passed in headers
				if( headers != null ) {
					// walk through and set each header
					Iterator<String> headersKeysItr = headers.keySet().iterator();
					while( headersKeysItr.hasNext() ) {
		
						String key = headersKeysItr.next();
						httpCon.setRequestProperty(key,headers.get(key));
					}
				}

				if (!requestMethod.equalsIgnoreCase("delete")) {
					OutputStream os = httpCon.getOutputStream();
					StringBuffer query = new StringBuffer();

					Iterator<String> keysItr = params.keySet().iterator();

					// walk through and encode each param
					while (keysItr.hasNext()) {

						String key = keysItr.next();
						String value = params.get(key);

						if (value != null)
							query.append(String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8")));
					}

					String queryText = query.toString();

					// Writing the body does not yet produce a reply; the request is finished when
					// the caller asks the connection for its response code.
					os.write( queryText.getBytes("UTF-8"));
				}

			} catch (UnknownHostException e) {
				// UnknownHost, malformed-URL and other I/O errors end the loop after one attempt,
				// because these catches come before the generic handler and leave
				// shouldRetryOnFailure false. Only other exceptions retry, after a 500 ms pause
				// and up to three attempts; an example is the ClassCastException raised for a
				// non-https URL.
				Trace.d(TAG, "Unknown host error");
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

				// set up to go through loop again

				// wait a bit before next try
				try {
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				shouldRetryOnFailure = true;
			}

			++attemptCount;

		} while (attemptCount < HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT
				&& shouldRetryOnFailure);

		return httpCon;
	}

	// apply platform specific connection settings
	private void setUpSSL() {
		// keep-alive is turned off on older platforms
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			// System.setProperty is process-wide, so this affects every HttpURLConnection in the
			// app. GINGERBREAD is API level 9, so the property is set on API 9 and below.
			System.setProperty("http.keepAlive", "false"); 
		}
	}

	/**
	 * True once syncData has stored a timestamp for the table, which happens only after a download
	 * that returned at least one item; clearLocalData turns it back to false.
	 */
	public boolean hasSyncedDataAtLeastOnce(String type)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long updateTimestamp = sp.getLong(
			type == Romeo.SHARED_DATA ? SHARED_DATA_UPDATED_AT : USER_DATA_UPDATED_AT, 0);

		return updateTimestamp > 0;
	}

	/**
	 * Rebuilds the five in-memory lists on User from the database, skipping rows with status 4,
	 * the marker deleteDataItemsLocally writes for pending deletions. Unlock items may come from
	 * either table, and the contains check, which relies on UnlockItem.equals, keeps a second copy
	 * out. An exception before the final updateUserObjectDataItems call leaves the lists untouched
	 * and is swallowed.
	 */
	public void loadLocalSharedAndUserData() {
		long t1 = System.currentTimeMillis();
		JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
		try {
			ArrayList<DataItem> dataItems = dbHandler.getAllData( USER_DATA );
			int userDataSize = dataItems.size();
			ArrayList<InAppPurchaseItem> inAppPurchaseItems = new ArrayList<InAppPurchaseItem>(userDataSize);
			ArrayList<UnlockItem> unlockItems = new ArrayList<UnlockItem>(userDataSize);

            for( DataItem dataItem: dataItems ) {
                if( dataItem instanceof InAppPurchaseItem && dataItem.getStatus() != 4 )
                    inAppPurchaseItems.add((InAppPurchaseItem) dataItem );
				else if( dataItem instanceof UnlockItem && !unlockItems.contains(dataItem) && dataItem.getStatus() != 4 ) {
                    unlockItems.add( (UnlockItem) dataItem );
				}
            }

			dataItems = dbHandler.getAllData(SHARED_DATA);
			int sharedDataSize = dataItems.size();
			ArrayList<DateItem> dateItems = new ArrayList<DateItem>(sharedDataSize);
			ArrayList<TodoItem> todoItems = new ArrayList<TodoItem>(sharedDataSize);
			ArrayList<TodoListItem> todoListItems = new ArrayList<TodoListItem>(sharedDataSize);

			for( DataItem dataItem: dataItems ) {
				if( dataItem instanceof DateItem && dataItem.getStatus() != 4 ) {
					DateItem dateItem = (DateItem) dataItem;
					// birthdays and anniversaries always repeat yearly
					if( "birthday".equalsIgnoreCase(dataItem.getSubtype()) ||
						"anniversary".equalsIgnoreCase(dataItem.getSubtype())) {
						// The yearly repeat is set on the in-memory object only; the database row
						// keeps whatever repeat value it was stored with.
						dateItem.setRepeat( "year" );
					}
					dateItems.add( dateItem );
				}
				else if( dataItem instanceof TodoItem && dataItem.getStatus() != 4 )
					todoItems.add( (TodoItem)dataItem );
                else if( dataItem instanceof TodoListItem && dataItem.getStatus() != 4 )
                    todoListItems.add( (TodoListItem) dataItem );
                else if( dataItem instanceof UnlockItem && dataItem.getStatus() != 4 && !unlockItems.contains(dataItem) )
                    unlockItems.add( (UnlockItem) dataItem );
			}

			updateUserObjectDataItems(dateItems, todoItems, todoListItems, inAppPurchaseItems, unlockItems);
		} catch (Exception e) {
		}
	}

	/**
	 * Syncs one table in two phases; the method is synchronized, so concurrent calls run one after
	 * another. First each unsynced local row is uploaded by status: 1 without a conflict id as
	 * new, 2 or 3 as an update, 4 as a delete. Upload results are only logged. Then changes since
	 * the stored timestamp are downloaded page by page and committed, the timestamp is advanced,
	 * the lists are reloaded and a broadcast is sent. The returned response reflects only the
	 * download phase.
	 */
	public synchronized JulietResponse syncData(String type) {
		JulietResponse response = new JulietResponse();

		JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		User user = User.GetInstance(context);
        String serverDataBaseUrl;

		if( type == SHARED_DATA )
			serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        else
			serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();

		// Proceeds when a base URL is known or the user is paired; with neither, a failed response
		// is returned without any network traffic.
		boolean canSyncToServer = serverDataBaseUrl != null || user.isPaired();

		if( !canSyncToServer )
			return response;

		try {
			// upload the data in the status states
			long t1 = System.currentTimeMillis();

			// get all the items from the database that have not been synced yet
			ArrayList<DataItem> dataItems = dbHandler.getAllDataNotSynced(type);

			Trace.s(type + " not synced " + dataItems.size());

			// iterate through the items and upload each of them
			for (int itemCount = 0; itemCount < dataItems.size(); itemCount++) {
				DataItem item = dataItems.get(itemCount);
				int status = item.getStatus();

				JulietResponse uploadResponse;

				// A status-1 item that has a conflict id is not uploaded in this pass, and rows
				// with any other status are passed over.
				if (status == 1 &&
					item.getConflictingWithId() == null) {
					uploadResponse = uploadNewDataItem(type, item);

					Trace.s("Creating response " + uploadResponse);
				}
				else if (status == 2 ||
					status == 3) {
					uploadResponse = uploadUpdatedDataItem(type, item);

					Trace.s("Updating response " + uploadResponse);
				}
				else if (status == 4) {
					uploadResponse = uploadDeletedDataItem(type, item);
					Trace.s("Deleting response " + uploadResponse);
				}
			}

			long t2 = System.currentTimeMillis();

			Trace.s("Uploaded " + dataItems.size() + " local changes in " + (t2 - t1) +
				" milliseconds for " + type);
		}
		catch (Exception e) {
			Trace.s("Exception while syncing local changes for " + type + " to the server.");
		}

        HashMap<String,String> headers = new HashMap<String, String>();
        headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());
		HashMap<String, String> dbParams = new HashMap<String, String>();

		// download the updates for the items since our stored timestamp
		long updatedSinceTimestamp = sp.getLong(type == Romeo.SHARED_DATA ? SHARED_DATA_UPDATED_AT : USER_DATA_UPDATED_AT, 0);

		// On a first sync the server is asked to leave out deleted rows, and status-5 date rows
		// below do not have alarms cancelled.
		boolean isFirstSync = updatedSinceTimestamp <= 0;

		long t1 = System.currentTimeMillis();

		boolean runAgain = true;
		boolean hasAuthenticated = false;
		int currentPage = 1;
		ArrayList<DataItem> newItems = null;
		while( runAgain ) {
			HttpURLConnection connection = null;
			InputStream is = null;

			try {
				// Re-put on every page. updatedSinceTimestamp advances to the newest updatedAt
				// seen, so each page asks for rows after the previous page's newest. Example: if
				// the stored value is 0 and the first page's newest row is 1500 with has_more
				// present, the second request sends updated_at=1500.
				dbParams.put("updated_at", String.valueOf(updatedSinceTimestamp) );

				if( isFirstSync )
					dbParams.put( "exclude_deleted", "1");

				JSONArray rows;

				Trace.s(type+" last updated at "+ updatedSinceTimestamp);

				long t3 = System.currentTimeMillis();

				// The database auth token travels as the x-juliet-db-auth header through get's
				// headers argument, and get also adds authenticationToken to dbParams.
				connection = get(serverDataBaseUrl+"/", dbParams, headers);

				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						is = connection.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
						byte[] buf = new byte[2048];
						int read;

						while ((read = is.read(buf)) != -1) {
							baos.write(buf, 0, read);
						}

                        // Decoded with the platform default charset. The "rows" key must be
                        // present, and its absence throws into the catch below as a failed page.
                        JSONObject result = new JSONObject(new String(baos.toByteArray()));
                        rows = result.getJSONArray("rows");
						// Another page is requested whenever the body contains a has_more key.
						runAgain = result.has("has_more");
						++currentPage;

                        Trace.s("Data Downloaded " + rows.length() + " items for " +
                        	type + ". Run again: " + runAgain );

						// if we haven't yet created the ArrayList
						if( newItems == null )
							// create one that is the same size as our total amount of rows
							newItems = new ArrayList<DataItem>(rows.length());
                        	// This break leaves the switch, not the while loop; the rows are
                        	// converted after it.
                        	break;
					// A non-200 status authenticates once and repeats the same page, and a second
					// failure stops paging. continue skips the row loop but still runs finally, so
					// the connection is closed.
					default:
						// if we haven't already tried to fix things
						if( hasAuthenticated == false ) {
							// authenticate
							authenticate();
							hasAuthenticated = true;
						} else {
							// give up
							runAgain = false;
						}

						// just to be safe
						response.setSucceeded( false );

						// skip the rest of this block
						continue;
				}

				// run through all the rows turning them into data items
				for( int rowCount = 0; rowCount < rows.length(); ++rowCount ) {
					try {
						// Each row is parsed on its own; a row that throws or yields null is
						// dropped without affecting the other rows or the timestamp.
						DataItem item = DataItem.createFromJson(rows.getJSONObject(rowCount));

						if (item != null) {
							// if this item has the newest update timestamp
							if (item.getUpdatedAt() > updatedSinceTimestamp) {
								updatedSinceTimestamp = item.getUpdatedAt();
							}

							// if it is a date item
							if (item instanceof DateItem) {
								DateItem dateItem = (DateItem) item;
								// Status-5 date rows have their alarms cancelled, except on a
								// first sync; any other downloaded date row has its alarms rebuilt
								// from its reminders.
								if (item.getStatus() == 5) {
									if (!isFirstSync)
										cancelAlarmsForDate(dateItem);
								} else {
									setAlarmsForDate(dateItem);
								}
							}
							// Date rows are kept whatever their status, so status-5 rows are still
							// written to the database with the rest.
							newItems.add(item);
						}
					} catch (Exception e) {
					}
				}

				// have successfully downloaded
				response.setSucceeded(true);

			} catch (Exception e) {
				// if we haven't already tried to fix things
				if (hasAuthenticated == false) {
					// authenticate
					authenticate();
					// An exception anywhere in the page, including a JSON error or a null
					// connection, follows the same authenticate-once rule as a bad status.
					hasAuthenticated = true;
				} else {
					// give up
					runAgain = false;
				}

				// just to be safe
				response.setSucceeded(false);
			} finally {
				if (connection != null)
					connection.disconnect();
				if (is != null)
					try {
						is.close();
					} catch (Exception e) {
					}
			}
		}

		Trace.s("Total new items from server for " + type + ": " + (newItems != null?newItems.size():newItems) );

		// When no items came down, nothing is written, the timestamp stays put and no broadcast is
		// sent, even if the first phase uploaded rows.
		if( newItems != null && newItems.size() > 0) {
			// commit the new records to the database
			dbHandler.addOrReplaceData(type, newItems);

			// only update the timestamp once we have committed the new data
			// to the database
			sp.edit()
					.putLong( type == Romeo.SHARED_DATA ? SHARED_DATA_UPDATED_AT : USER_DATA_UPDATED_AT,
								(updatedSinceTimestamp + 1))
					.commit();

			// Reloads all five lists from the database so the merged rows replace what User held.
			// The timestamp just stored is one more than the newest downloaded updatedAt; for
			// example, 1500 is stored as 1501.
			loadLocalSharedAndUserData();
			// let the rest of the app know that the data has been updated
			LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
			Intent intent = new Intent(type == Romeo.SHARED_DATA ?
					Romeo.ACTION_SHARED_DATA_UPDATED :
					Romeo.ACTION_USER_DATA_UPDATED);
			lm.sendBroadcast(intent);
		}
        return response;
    }

	public void createDataItemLocally( String type, DataItem item ) {
		JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
		try {
			// mark the item as newly created
			item.setStatus(1);

			// add the item to database
			dbHandler.addOrReplaceDataItem(type, item);

			if( item instanceof DateItem )
				setAlarmsForDate((DateItem)item);

			if( item instanceof DateItem ) {
				Vector<DateItem> items = User.GetInstance(context).getDateItems();
				// The Vector's monitor is held across indexOf and the update.
				// updateUserObjectDataItems takes the same monitor again, which Java allows
				// because monitors are reentrant.
				synchronized (items) {
					int indexOfItem = items.indexOf(item);

					if (indexOfItem >= 0)
						items.setElementAt((DateItem) item, indexOfItem);
					else {
						items.add((DateItem) item);
						// A copy is passed because updateUserObjectDataItems clears this Vector
						// before refilling it from the list; passing the Vector itself would empty
						// it first and then add nothing back.
						ArrayList<DateItem> itemsArray = new ArrayList<DateItem>(items);
						updateUserObjectDataItems(itemsArray, null, null, null, null);
					}
				}
			}
			else if( item instanceof TodoItem ) {
				Vector<TodoItem> items = User.GetInstance(context).getTodoItems();
				synchronized (items) {
					int indexOfItem = items.indexOf(item);

					if (indexOfItem >= 0)
						items.setElementAt((TodoItem) item, indexOfItem);
					else {
						items.add((TodoItem) item);
						ArrayList<TodoItem> itemsArray = new ArrayList<TodoItem>(items);
						updateUserObjectDataItems(null, itemsArray, null, null, null);
					}
				}
			}
			else if( item instanceof TodoListItem ) {
				Vector<TodoListItem> items = User.GetInstance(context).getTodoListItems();
				synchronized (items) {
					int indexOfItem = items.indexOf(item);

					if (indexOfItem >= 0)
						items.setElementAt((TodoListItem) item, indexOfItem);
					else {
						items.add((TodoListItem) item);
						ArrayList<TodoListItem> itemsArray = new ArrayList<TodoListItem>(items);
						updateUserObjectDataItems(null, null, itemsArray, null, null);
					}
				}
			}
			else if( item instanceof InAppPurchaseItem ) {
				Vector<InAppPurchaseItem> items = User.GetInstance(context).getInAppPurchaseItems();
				synchronized (items) {
					int indexOfItem = items.indexOf(item);

					if (indexOfItem >= 0)
						items.setElementAt((InAppPurchaseItem) item, indexOfItem);
					else {
						items.add((InAppPurchaseItem) item);
						ArrayList<InAppPurchaseItem> itemsArray = new ArrayList<InAppPurchaseItem>(items);
						updateUserObjectDataItems(null, null, null, itemsArray, null);
					}
				}
			}
			else if( item instanceof UnlockItem ) {
				Vector<UnlockItem> items = User.GetInstance(context).getUnlockItems();
				synchronized (items) {
					int indexOfItem = items.indexOf(item);

					if (indexOfItem >= 0)
						items.setElementAt((UnlockItem) item, indexOfItem);
					else {
						items.add((UnlockItem) item);
						ArrayList<UnlockItem> itemsArray = new ArrayList<UnlockItem>(items);
						updateUserObjectDataItems(null, null, null, null, itemsArray );
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Saves locally, broadcasts the change, then uploads the new item at once. The upload runs on
	 * the calling thread, so this blocks for the network request, and its result is not returned.
	 */
	public void createDataItem(String type, DataItem item) {
		createDataItemLocally( type, item );
		
		// let the rest of the app know that the data has been updated
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(type == Romeo.SHARED_DATA ?
			Romeo.ACTION_SHARED_DATA_UPDATED :
			Romeo.ACTION_USER_DATA_UPDATED );

		lm.sendBroadcast(intent);

		uploadNewDataItem( type, item);
	}
	
	/**
	 * Single-item wrapper around updateDataItemsLocally.
	 */
	public void updateDataItemLocally(String type, DataItem item ) {
		ArrayList<DataItem> itemToUpdate = new ArrayList<DataItem>();
		itemToUpdate.add(item);
		updateDataItemsLocally(type, itemToUpdate);
	}
	
	/**
	 * Stamps each item with the current user's UUID. An item with status 1 is created, so it stays
	 * a new item for syncData; any other item is marked updated with status 3 and rewritten. Date
	 * items have their alarms rebuilt afterward; setAlarmsForDate cancels first, so repeating it
	 * after createDataItemLocally leaves one set of alarms. If any write reports a conflict, every
	 * in-memory list is reloaded once at the end.
	 */
	public void updateDataItemsLocally(String type, List<? extends DataItem> items ) {
		
		JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
		User user = User.GetInstance(context);

		boolean itemsConflict = false;

		for (int itemCount = 0; itemCount < items.size(); itemCount++) {
			DataItem item = items.get(itemCount);
			item.setUpdatedBy(user.getUserUUID());

			try {
				if( item.getStatus() == 1 ) {
					createDataItemLocally(type, item );
				} else {
					item.setStatus(3);

					// The write sits before || so it runs for every item; with the operands
					// reversed, once itemsConflict became true the remaining items would not be
					// written.
					itemsConflict = dbHandler.addOrReplaceDataItem(type, item) || itemsConflict;
				}

				if( item instanceof DateItem )
					setAlarmsForDate((DateItem) item);
			} catch (Exception e) {
			}
		}

		if( itemsConflict )
			loadLocalSharedAndUserData();
	}
	
	/**
	 * Single-item wrapper around updateDataItems.
	 */
	public void updateDataItem(String type, DataItem item) {
		ArrayList<DataItem> itemsToUpdate = new ArrayList<DataItem>();
		itemsToUpdate.add(item);
		updateDataItems(type, itemsToUpdate);
	}

	/**
	 * Applies the changes locally, broadcasts, then runs a full syncData for the table. That sync
	 * uploads every pending row, not only these, and downloads remote changes, blocking until both
	 * phases finish.
	 */
	public void updateDataItems(String type, List<? extends DataItem> dataItems ) {
		updateDataItemsLocally(type,dataItems);
		// let the rest of the app know that the data has been updated
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(type == Romeo.SHARED_DATA ?
			Romeo.ACTION_SHARED_DATA_UPDATED :
			Romeo.ACTION_USER_DATA_UPDATED );

		lm.sendBroadcast(intent);

		syncData(type);
	}
	
	/**
	 * Single-item wrapper around deleteDataItemsLocally.
	 */
	public void deleteDataItemLocally( String type, DataItem item) {
        ArrayList<DataItem> itemToDelete = new ArrayList<DataItem>();
		itemToDelete.add(item);
		deleteDataItemsLocally(type, itemToDelete);
	}
	
	/**
	 * A soft delete: the row is rewritten with status 4 so syncData can send the deletion to the
	 * server, and the item leaves its User Vector right away. Date items also lose their alarms.
	 * Each item is handled on its own, so an exception skips only that item.
	 */
	public void deleteDataItemsLocally( String type, List<? extends DataItem> items ) {
		
		JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
		User user = User.GetInstance(context);

		for (int itemCount = 0; itemCount < items.size(); itemCount++) {
			try {
				DataItem item = items.get(itemCount);
				item.setStatus(4);
				dbHandler.addOrReplaceDataItem(type, item);
				if (item instanceof DateItem) {
					// removeElement matches by equals, so the object passed need not be the same
					// instance the Vector holds.
					user.getDateItems().removeElement(item);
                    cancelAlarmsForDate((DateItem) item);
				}
				else if( item instanceof TodoItem )
					user.getTodoItems().removeElement(item);
                else if( item instanceof TodoListItem )
                    user.getTodoListItems().removeElement(item);
                else if( item instanceof InAppPurchaseItem )
                    user.getInAppPurchaseItems().removeElement(item);
                else if( item instanceof UnlockItem )
                    user.getUnlockItems().removeElement(item);

			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Single-item wrapper around deleteDataItems.
	 */
	public void deleteDataItem( String type, DataItem item) {
		ArrayList<DataItem> itemToDelete = new ArrayList<DataItem>();
		itemToDelete.add(item);
		deleteDataItems(type, itemToDelete);
	}
	
	/**
	 * Soft-deletes locally, broadcasts, then syncs the table so the deletions are uploaded at once
	 * on the calling thread.
	 */
	public void deleteDataItems( String type, List<? extends DataItem> items ) {
		deleteDataItemsLocally(type, items);

		// let the rest of the app know that the data has been updated
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(type == Romeo.SHARED_DATA ?
			Romeo.ACTION_SHARED_DATA_UPDATED :
			Romeo.ACTION_USER_DATA_UPDATED );

		lm.sendBroadcast(intent);

		syncData(type);
	}

	/**
	 * POSTs id, type and data to the table's base URL with the x-juliet-db-auth header. It makes
	 * at most two requests. The first failure, whether a non-200 status or any exception, runs
	 * authenticate() and sets shouldRetry; a second failure clears it and ends the loop. Success
	 * is status 200 only, and the local row's status is not changed here.
	 */
	public JulietResponse uploadNewDataItem( String type, DataItem item) {
		JulietResponse response = new JulietResponse();
		String serverDataBaseUrl;

		if( type == SHARED_DATA )
			serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        else
			serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();

		// setup the params
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("id", item.getId());
		params.put("type", item.getType());
		params.put("data", item.getData());

		// add the header
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());

		// Trace: a 500 then a 200 gives fail, authenticate, shouldRetry true, resend, success; two
		// 500s authenticate once and return a failed response.
		boolean shouldRetry = false;

		// try twice
		do {
			try {

				// perform the request
				HttpURLConnection connection = genericHTTPOperation("POST", serverDataBaseUrl + "/",
					params, headers);

				// check for success
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					response.setSucceeded(true);
					shouldRetry = false;
				} else if( !shouldRetry ){
					authenticate();
					shouldRetry = true;
				}
				else {
					shouldRetry = false;
				}

				if (connection != null)
					connection.disconnect();

			} catch (Exception e) {
				if (!shouldRetry) {
					authenticate();
					shouldRetry = true;
				} else {
					shouldRetry = false;
				}
			}
		} while( shouldRetry );

		return response;
	}
	
	// update a data item on the server
	public JulietResponse uploadUpdatedDataItem(String type, DataItem item) {
		JulietResponse response = new JulietResponse();
		String serverDataBaseUrl;

		if( type == SHARED_DATA )
			serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        else
			serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();
		
		// add the header
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());

        // setup the dbParams
        HashMap<String,String> dbParams = new HashMap<String,String>();
        dbParams.put("id", item.getId());
        dbParams.put("type", item.getType());
        dbParams.put("data", item.getData());
		dbParams.put("updated_at", "" + item.getUpdatedAt());
		boolean shouldRetry = false;

		// try twice
		do {
			try {

				// perform the request
				HttpURLConnection connection = genericHTTPOperation("PUT",
					serverDataBaseUrl + "/" + item.getId(), dbParams, headers);

				// check if we succeeded or failed (404, 409, 410)
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					response.setSucceeded(true);
					shouldRetry = false;

				} else if( responseCode == 404 ||
							responseCode == 409 ||
							responseCode == 410 ) {

					if( responseCode != 409 ) {
						JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
						dbHandler.deleteDataItem(type, item);
					}

					// Callers can tell these three outcomes from a plain failure by the status
					// code placed in the data.
					response.setData(responseCode);
					shouldRetry = false;

				} else if( !shouldRetry ){
					authenticate();
					shouldRetry = true;
				} else {
					shouldRetry = false;
				}

				if (connection != null)
					connection.disconnect();

			} catch (Exception e) {
				if (!shouldRetry) {
					authenticate();
					shouldRetry = true;
				} else {
					shouldRetry = false;
				}
			}
		} while( shouldRetry );

		return response;
	}

	// delete a data item on the server
	public JulietResponse uploadDeletedDataItem(String type, DataItem item) {
		JulietResponse response = new JulietResponse();
		String serverDataBaseUrl;

		if( type == SHARED_DATA )
			serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        else
			serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();

		// setup the header
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());

		boolean shouldRetry = false;

		// try twice
		do {
			try {

				// perform the request
				HttpURLConnection connection = genericHTTPOperation("DELETE",
					serverDataBaseUrl + "/" + item.getId() + "?updated_at=" + item.getUpdatedAt(), null,
					headers );

				// check if we succeeded or failed (404, 409, 410)
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					response.setSucceeded(true);
					shouldRetry = false;

				} else if( responseCode == 404 ||
							responseCode == 409 ||
							responseCode == 410 ) {
					JulietDBAdapter dbHandler = JulietDBAdapter.GetInstance(context);
					dbHandler.deleteDataItem(type, item);
					response.setData(responseCode);
					shouldRetry = false;
				} else if( !shouldRetry ){
					authenticate();
					shouldRetry = true;
				} else {
					shouldRetry = false;
				}

				if (connection != null)
					connection.disconnect();

			} catch (Exception e) {
				if (!shouldRetry) {
					authenticate();
					shouldRetry = true;
				} else {
					shouldRetry = false;
				}
			}
		} while (shouldRetry);

		return response;
	}
	
	public void updateUserObjectDataItems(
		AbstractList<DateItem> dateItems, AbstractList<TodoItem> todoItems, AbstractList<TodoListItem> todoListItems,
		AbstractList<InAppPurchaseItem> inAppPurchaseItems, AbstractList<UnlockItem> unlockItems ) {
        if( dateItems != null ) {
            Collections.sort( dateItems, new Comparator<DateItem>() {
                public int compare(DateItem dateItem1, DateItem dateItem2) {
                    // Items without a start date sort first, since Long.MIN_VALUE is below any
                    // real time. Equal times fall back to titles compared with String.compareTo,
                    // which is case-sensitive: "Dinner" sorts before "brunch" because 'D' is 68
                    // and 'b' is 98. If either title is null, the pair counts as equal.
                    long timestamp1 = Long.MIN_VALUE;
					long timestamp2 = Long.MIN_VALUE;
                    Date date1 = dateItem1.getStartDate();
                    Date date2 = dateItem2.getStartDate();
                    if( date1 != null )
                        timestamp1 = date1.getTime();
                    if( date2 != null )
                        timestamp2 = date2.getTime();
                    if( timestamp1 > timestamp2 )
                        return 1;
                    else if( timestamp1 < timestamp2 )
                        return -1;
					else if( dateItem1.getTitle(context) != null &&
						dateItem2.getTitle(context) != null ) {
						return dateItem1.getTitle(context).compareTo(dateItem2.getTitle(context));
					}
					else {
						return 0;
					}
                }
            });
            Vector<DateItem> items = User.GetInstance(context).getDateItems();
			synchronized (items) {
				items.removeAllElements();
				items.addAll(dateItems);
			}
        }
        
        if( todoItems != null ) {
            Vector<TodoItem> tmp = User.GetInstance(context).getTodoItems();
			synchronized (tmp) {
				tmp.removeAllElements();
				tmp.addAll(todoItems);
			}
        }
        
        if( todoListItems != null ) {
            Collections.sort( todoListItems, new Comparator<TodoListItem>() {
                public int compare(TodoListItem todoListItem1, TodoListItem todoListItem2) {
                    // A createdAt of -1 is treated as Long.MAX_VALUE, so such items sort after
                    // every item with a real creation time; for example, 50, -1 and 20 sort to 20,
                    // 50, -1.
                    long timestamp1 = todoListItem1.getCreatedAt();
                    long timestamp2 = todoListItem2.getCreatedAt();
                    if( timestamp1 == -1 )
                        timestamp1 = Long.MAX_VALUE;
                    if( timestamp2 == -1 )
                        timestamp2 = Long.MAX_VALUE;
                    if( timestamp1 > timestamp2 )
                        return 1;
                    else if( timestamp1 < timestamp2 )
                        return -1;
                    else
                    	return 0;
                }
            });
            Vector<TodoListItem> tmp = User.GetInstance(context).getTodoListItems();
			synchronized (tmp) {
				tmp.removeAllElements();
				tmp.addAll(todoListItems);
			}
        }
        
        if( inAppPurchaseItems != null ) {
            Vector<InAppPurchaseItem> tmp = User.GetInstance(context).getInAppPurchaseItems();
			synchronized (tmp) {
				tmp.removeAllElements();
				tmp.addAll(inAppPurchaseItems);
			}
        }
        
        if( unlockItems != null ) {
            Collections.sort( unlockItems, new Comparator<UnlockItem>() {
                public int compare(UnlockItem unlockItem1, UnlockItem unlockItem2) {
                    long timestamp1 = unlockItem1.getCreatedAt();
                    long timestamp2 = unlockItem2.getCreatedAt();
                    if( timestamp1 == -1 )
                        timestamp1 = Long.MAX_VALUE;
                    if( timestamp2 == -1 )
                        timestamp2 = Long.MAX_VALUE;
                    if( timestamp1 > timestamp2 )
                        return 1;
                    else if( timestamp1 < timestamp2 )
                        return -1;
                    else
                    	return 0;
                }
            });
            Vector<UnlockItem> tmp = User.GetInstance(context).getUnlockItems();
			synchronized (tmp) {
				tmp.removeAllElements();
				tmp.addAll( unlockItems );
			}
        }
	}

	/**
	 * Cancels earlier alarms for the item, then schedules one RTC_WAKEUP broadcast per reminder
	 * offset, in minutes before the start, that is still in the future. Example: a start at 18:30
	 * with reminders {60, 1440} gives alarms at 17:30 the same day and 18:30 the day before. For a
	 * yearly item the base first moves to 10:00:00, so a 60-minute reminder fires at 09:00. No
	 * start date means no alarms.
	 */
	private void setAlarmsForDate(DateItem item) {
    	int[] reminders = item.getReminders();

		 cancelAlarmsForDate( item );

		// if there are reminders
		if( reminders != null ) {
			// One calendar serves every reminder; setTime resets it to the start date on each
			// pass, so the offsets do not accumulate.
			GregorianCalendar reminderStartDate = new GregorianCalendar();
			// build the alarms for each reminder
			for( int reminderCount = 0; reminderCount < reminders.length; ++reminderCount ) {
				Date startDate = item.getStartDate();
				if (startDate != null) {

					reminderStartDate.setTime(startDate);
					// The comparison ignores case, so "Year" also takes the 10:00 path.
					if ("year".equalsIgnoreCase(item.getRepeat())) {
						// yearly dates are reminded relative to 10am
						reminderStartDate.set(GregorianCalendar.HOUR_OF_DAY, 10);
						reminderStartDate.set(GregorianCalendar.MINUTE, 0);
						reminderStartDate.set(GregorianCalendar.SECOND, 0);
					}

					// subtract how early you want to be notified (in minutes)
					reminderStartDate.add(GregorianCalendar.MINUTE,
						-reminders[reminderCount]);

					// Reminders whose time has already passed are skipped rather than scheduled
					// late.
					long currentTime = System.currentTimeMillis();

					// if we are still in the future
					if( reminderStartDate.getTimeInMillis() > currentTime ) {
						// set the pending intent
						Intent intent = new Intent("com.mivefen.juliet.action.DATE_REMINDER_ALARM");
						// The data URI makes each alarm distinct per item and offset, and the
						// request code is the reminder's position in the array;
						// cancelAlarmsForDate has to rebuild both to match the alarm.
						intent.setData(Uri.parse("mivefen:///" + item.getId() + "/" + String.valueOf(reminders[reminderCount])));
						// With flags 0, an existing PendingIntent with the same intent and request
						// code is reused, so AlarmManager.set replaces that alarm rather than
						// adding another.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
							reminderCount, intent, 0);

						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						alarmManager.set(AlarmManager.RTC_WAKEUP, reminderStartDate.getTimeInMillis(), pendingIntent);
					}
				}
			}
		}
	}

	/**
	 * Cancels without knowing which reminders were set: it rebuilds the intent for each of eight
	 * known offsets and tries request codes 0 to 7 for each, 64 cancel calls in all. This works
	 * even after the item's reminders have changed. An alarm is matched only if its offset is one
	 * of these eight values and its reminder sat at index 0 to 7.
	 */
	private void cancelAlarmsForDate(DateItem item) {
		// every reminder offset (in minutes) an alarm may have been set for
		int[] reminderValues = new int[] { 0, 60, 120, 1440, 2880, 10080, 20160, 43200 };

		// get the alarm manager
		AlarmManager alarmManager = (AlarmManager) context
			.getSystemService(Context.ALARM_SERVICE);

		// For each possible reminder
		for( int reminderCount = 0; reminderCount < reminderValues.length; ++reminderCount ) {
			// set the pending intent
			Intent intent = new Intent("com.mivefen.juliet.action.DATE_REMINDER_ALARM");

			intent.setData(Uri.parse("mivefen:///" + item.getId() + "/" +
				String.valueOf(reminderValues[reminderCount])));

			// alarms are set with the reminder's index in the item's array, so every index is tried
			for( int requestCode = 0; requestCode < reminderValues.length; ++requestCode ) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					requestCode, intent, 0);

				alarmManager.cancel(pendingIntent);
			}
		}
	}
}
