/*
 * Posts and cancels Android status-bar notifications for timeline messages, media items, live
 * events, the shared list and date reminders, and registers the device for push messaging through
 * GCM or ADM. A message is keyed by its item id, called a tag: showNotificationIfNeeded records
 * the tag in notificationTags and its text in notificationTextMap, and showNotification renders
 * every stored text as one inbox-style summary under ID_TIMELINE. Image, video, location and audio
 * items get their own notification per tag. updateNotification later loads a thumbnail or audio
 * path in the background and reposts those notifications if their tag is still recorded.
 * notificationLastTag is a high-water mark: tags at or below it are ignored, and
 * clearTimelineNotifications raises it to every tag it clears before emptying both collections.
 */
package com.mivefen.juliet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.core.BaseNotificationManager;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.UserPreferences;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Every collection and flag in the class is static, so all instances read and write the same
 * notification state.
 */
public class JulietNotificationManager extends BaseNotificationManager {

	private static final String TAG = "Notification";
	/**
	 * Used both alone, for the summary, and paired with an item tag, for per-item media
	 * notifications. Android treats each (tag, id) pair as its own notification, so cancelling
	 * ID_TIMELINE alone leaves the tagged ones in place.
	 */
	private static final int ID_TIMELINE = 0;
	/**
	 * Shared by the thumbkiss and live sketch notifications, so posting either one replaces the
	 * other.
	 */
	private static final int ID_LIVE = 1;
	/**
	 * Used only by the shared list notification, so at most one of those is shown at a time.
	 */
	private static final int ID_TODO_LIST = 2;

	// tags of shown notifications
	private static ArrayList<String> notificationTags = new ArrayList<String>();

	// store texts
	private static TreeMap<String, CharSequence> notificationTextMap = new TreeMap<String, CharSequence>();

	// store last tag
	private static String notificationLastTag = "0";

	// whether the todo list notification is currently showing
	private static boolean notificationTodoListShowing = false;

	/**
	 * Chooses a push provider. With Google Play Services available it uses GCM: an empty
	 * registration id means the device is not registered yet, so registration is started;
	 * otherwise the existing token is passed to Romeo on a background thread. Without Play
	 * Services it tries ADM the same way. Any exception on the ADM path is swallowed, so a device
	 * with neither provider ends up with no registration and no message. The toast covers the two
	 * exception types that can escape the GCM device and manifest checks.
	 */
	public static void setupPushNotifications(Context context) {

		try {
			int isSupported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if(isSupported == ConnectionResult.SUCCESS){
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				final String gcmToken = GCMRegistrar.getRegistrationId(context);
				if (gcmToken.equals("")) {
					Trace.v(TAG, "New GCM registration");
					// GCM registration finishes asynchronously, so no token exists yet on this
					// path and nothing is sent to Romeo here.
					GCMRegistrar.register(context, "3584830994");
				} else {
					Trace.v(TAG, "GCM Already registered");
					// The server call runs on the high-priority background queue so the caller's
					// thread is not held up by it.
					GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
						@Override
						public void run() {
							Romeo.getInstance(context).addGCMPushRegistrationIfNeeded(gcmToken);
						}
					});
				}
			} else {
				try {
					//Catch a ClassNotFoundException if the ADM libraries are not installed
					Class.forName("com.amazon.device.messaging.ADM");
					ADM adm = new ADM(context);
					final String admToken = adm.getRegistrationId();
					// ADM reports "not registered" as null, while GCM uses an empty string.
					if (admToken == null) {
						Trace.v(TAG, "New ADM registration");
						adm.startRegister();
					} else {
						Trace.v(TAG, "ADM Already registered");
						GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
							@Override
							public void run() {
								Romeo.getInstance(context).addADMPushRegistrationIfNeeded(admToken);
							}
						});
					}
				} catch (Exception e) {

				}
			}
		} catch (IllegalStateException | UnsupportedOperationException e) {
			Toast.makeText(context, R.string.notification_not_supported, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks GCM or ADM in the same way as setupPushNotifications but only reads the stored token.
	 * The result is null when neither provider yields one or the ADM path throws. On the GCM path
	 * it is an empty string when the device is not registered. Only UnsupportedOperationException
	 * is caught here, so an IllegalStateException from the manifest check reaches the caller.
	 */
	public static String getDeviceToken(Context context) {
		String token = null;
		try {
			int isSupported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if(isSupported == ConnectionResult.SUCCESS){
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				token = GCMRegistrar.getRegistrationId(context);
			} else {
				try {
					//Catch a ClassNotFoundException if the ADM libraries are not installed
					Class.forName("com.amazon.device.messaging.ADM");
					ADM adm = new ADM(context);
					token = adm.getRegistrationId();
				} catch (Exception e) {

				}
			}
		} catch (UnsupportedOperationException e) {
			Toast.makeText(context, R.string.notification_not_supported, Toast.LENGTH_LONG).show();
		}
		return token;
	}

	@Override
	public void showNotificationIfNeeded(Context context, String tag, String text, boolean silent) {
		if(tag == null) {
			showUnknownNotification(context, text, null, silent);
			return;
		}

		// if tag exists already reject
		boolean existsAlready = false;
		synchronized (notificationTags) {
			for(String item : notificationTags) {
				if(item.equalsIgnoreCase(tag)) {
					existsAlready = true;
					break;
				}
			}
		}

		if(!existsAlready) {

			// compare tag with the most recent item in the timeline
			String mostRecentTagInDatabase = Database.getInstance(context).getTimelineLastItemId();
			// An empty timeline becomes "", which any non-empty tag sorts after, so every new tag
			// passes the database check.
			if(mostRecentTagInDatabase == null) mostRecentTagInDatabase = "";

			synchronized (notificationTags) {
				// The high-water check, the database check and the add all run under the list
				// lock, so two callers cannot both add the same new tag between the check and the
				// add.
				if (tag.compareToIgnoreCase(notificationLastTag) > 0) {

					// only accept tags newer than the last item in timeline
					if(tag.compareTo(mostRecentTagInDatabase) > 0) {
						notificationTags.add(tag);

						// When hide_preview is set, the incoming text is replaced by the partner
						// name plus the generic message string, so the real content is never
						// stored in the summary map.
						boolean preview = Preferences.getInstance(context).getBoolean("hide_preview", false);
						if(preview) {
							SpannableStringBuilder ssb = new SpannableStringBuilder();
							String partnerName = context.getResources().getString(R.string.default_partner_name);
							User other = User.getInstance(context).other;
							if(other != null && other.name != null) partnerName = other.name;
							ssb.append(partnerName);
							// The format argument is an empty string, which fills the placeholder
							// in the resource string.
							ssb.append(context.getResources().getString(R.string.notification_message, ""));
							text = ssb.toString();
						}

						synchronized (notificationTextMap) {
							// notificationTextMap is a TreeMap keyed by tag, so the summary lists
							// messages in tag order, and a repeated tag overwrites its earlier
							// text.
							notificationTextMap.put(tag, text);
						}

						// show our notification
						showNotification(context, false);
					}
				}
			}
		}
	}

	@Override
	public void showNotificationIfNeeded(Context context, TimelineItem item) {
		if(item != null) {
			String tag = item.itemId;
			String event = item.eventType;
			String media = item.mediaType;

			if (tag.compareToIgnoreCase(notificationLastTag) > 0) {

				if ("location".equalsIgnoreCase(event) || ("media".equalsIgnoreCase(event)
						&& ("image".equalsIgnoreCase(media) || "video".equalsIgnoreCase(media)))) {
					// The preview flag is true when the tag already has a summary line, so this
					// post skips sound and vibration that the earlier summary alert already
					// produced.
					showImageNotification(context, item, null, (notificationTextMap.containsKey(tag)?true:false));
					if (notificationTextMap.containsKey(tag)) {
						notificationTextMap.remove(tag);
						// If this removal empties the map, showNotification only cancels the
						// summary and posts nothing.
						showNotification(context, true);
					}
				} else if("media".equalsIgnoreCase(event) && "audio".equalsIgnoreCase(media)) {
					// show simple audio notification
					showAudioNotification(context, item.itemId, null, notificationTextMap.containsKey(tag), false);
					if (notificationTextMap.containsKey(tag)) {
						notificationTextMap.remove(tag);
						showNotification(context, true);
					}
				} else {
					// Read before the put below, so it reflects whether a push had already stored
					// a line for this tag.
					boolean updateExisting = notificationTextMap.containsKey(tag);
					synchronized (notificationTags) {
						// notificationTags is a list, so a tag seen before is added again here,
						// and the lookups elsewhere still just find the first match.
						notificationTags.add(tag);
					}
					synchronized (notificationTextMap) {
						notificationTextMap.put(tag, getNotificationMessage(context, item));
					}
					// When a line already existed, only its text is replaced with the full
					// message. The visible summary picks up the new wording the next time
					// showNotification runs.
					if(!updateExisting) {
						// show our notification
						showNotification(context, updateExisting);
					}
				}
			}
		}
	}

	@Override
	public void showUnknownNotification(Context context, String message, String subText, boolean silent) {
		Preferences preferences	= Preferences.getInstance(context);
		boolean vibrate			= preferences.getBoolean("vibrate", true);
		boolean status_bar		= preferences.getBoolean("status_bar", true);
		boolean alert			= preferences.getBoolean("alert", true);

		if(silent) {
			alert = false;
			vibrate = false;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.notification_icon);
		int defaults = 0;

		String title = "Couple";

		// With status_bar off no content intent is set, so tapping the notification opens nothing.
		if(status_bar) {
			Intent notificationIntent = new Intent(context, TimelineActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		} else {
			mBuilder = new NotificationCompat.Builder(context);
		}

		defaults |= Notification.DEFAULT_LIGHTS;

		if(alert) {
			UserPreferences userPreferences = UserPreferences.getInstance(context);
			Uri uri	= null;
			// A stored custom sound URI replaces the system default sound. Without one,
			// DEFAULT_SOUND is added to the defaults instead.
			String uriString = userPreferences.getString("juliet_notification_uri");
			if(uriString != null) uri = Uri.parse(uriString);

			if(uri == null) {
				defaults |= Notification.DEFAULT_SOUND;
			} else {
				mBuilder.setSound(uri);
			}
		}

		if(vibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(defaults);
		mBuilder.setContentTitle(title);
		if(message != null) {
			mBuilder.setContentText(message);
		}

		CharSequence summaryText = null;
		if(subText != null) {
			mBuilder.setSubText(subText);
			summaryText = message + "\n" + subText;
		} else {
			summaryText = message;
		}

		CharSequence lastMessage = null;
		mBuilder.setSmallIcon(R.drawable.notification_icon);
		mBuilder.setContentInfo(lastMessage);

		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		// setBuilder attaches the style to mBuilder, so bigText.build() below produces the full
		// notification with the expanded text.
		bigText.setBuilder(mBuilder);
		bigText.setBigContentTitle(title);

		bigText.bigText(summaryText);
		bigText.setSummaryText("");

		Notification notification = bigText.build();

		long notificationId = System.currentTimeMillis();
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Masking keeps the low 32 bits of the millisecond clock. The result may be negative after
		// the cast, and two calls in the same millisecond share an id.
		mNotificationManager.notify((int) (notificationId & 0xFFFFFFFFL), notification);
	}

	/**
	 * Posts or replaces the notification for one image, video or location item under (tag,
	 * ID_TIMELINE). Nothing is posted while hide_preview is set. preview true skips sound and
	 * vibration, which is how thumbnail reposts stay quiet. When thumbImage is given, the expanded
	 * view shows it as a big picture.
	 */
	private void showImageNotification(Context context, TimelineItem item, Bitmap thumbImage, boolean preview) {
		String tag = item.itemId;
		Trace.d(TAG, "Updating image notification "+tag);

		Preferences preferences	= Preferences.getInstance(context);
		boolean hide_preview	= preferences.getBoolean("hide_preview", false);
		boolean vibrate			= preferences.getBoolean("vibrate", true);
		boolean alert			= preferences.getBoolean("alert", true);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(hide_preview) {
			Trace.d(TAG, "Ignoring updaing image notification");
		} else {
			boolean status_bar = preferences.getBoolean("status_bar", true);
			User user = User.getInstance(context);
			User other = user.other;

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			String partnerName = "";
			CharSequence text = context.getResources().getString(R.string.notification_message_no_other);

			// Without a known partner name, the title stays empty and the generic no-partner text
			// is used instead of the event text.
			if(other != null && other.name != null) {
				partnerName = other.name;
				text = getNotificationMessage(context, item);
			}

			if(!preview) {
				int defaults = 0;
				if (alert) {
					UserPreferences userPreferences = UserPreferences.getInstance(context);
					Uri uri = null;
					String uriString = userPreferences.getString("juliet_notification_uri");
					if (uriString != null) uri = Uri.parse(uriString);

					if (uri == null) {
						defaults |= Notification.DEFAULT_SOUND;
					} else {
						mBuilder.setSound(uri);
					}
				}
				if (vibrate) {
					defaults |= Notification.DEFAULT_VIBRATE;
				}
				mBuilder.setDefaults(defaults);
			}

			mBuilder.setTicker(text);
			mBuilder.setContentText(text);
			mBuilder.setContentTitle(partnerName);
			setUserImage(context, other, mBuilder);

			if(status_bar) {
				Intent notificationIntent = new Intent(context, TimelineActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			} else {
				mBuilder.setContentIntent(null);
			}

			mBuilder.setAutoCancel(true);

			// setBuilder links the picture style to mBuilder, so the mBuilder.build() call below
			// includes the expanded picture.
			if(thumbImage != null) {
				NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
				bigPicture.bigPicture(thumbImage);
				bigPicture.setBuilder(mBuilder);
				bigPicture.setBigContentTitle(partnerName);
				bigPicture.setSummaryText(text);
			}

			Notification notification = mBuilder.build();
			synchronized (notificationTags) {
				// Recording the tag lets updateNotification and updateAudioNotification find and
				// repost this notification later.
				notificationTags.add(tag);
			}
			mNotificationManager.notify(tag, ID_TIMELINE, notification);
		}
	}

	@Override
	public void updateAudioNotification(Context context, String tag, String path, boolean ask) {
		// is notification shown
		boolean found = false;
		synchronized (notificationTags) {
			for (String item : notificationTags) {
				if (item.equalsIgnoreCase(tag)) {
					found = true;
					break;
				}
			}
		}
		if(found) showAudioNotification(context, tag, path, true, ask);
	}

	/**
	 * Posts the notification for one audio item under (tag, ID_TIMELINE). A null path means no
	 * playback actions are added. With a path, ask false offers Play, and ask true offers Pause
	 * and Stop. All three broadcasts share one action string and carry the item id, command and
	 * path as extras. Nothing is posted while hide_preview is set.
	 */
	public void showAudioNotification(Context context, String tag, String path, boolean preview, boolean ask) {
		Trace.d(TAG, "Showing audio notification "+tag+", "+path);

		Preferences preferences	= Preferences.getInstance(context);
		boolean hide_preview	= preferences.getBoolean("hide_preview", false);
		boolean vibrate			= preferences.getBoolean("vibrate", true);
		boolean alert			= preferences.getBoolean("alert", true);

		if(hide_preview) {
			Trace.d(TAG, "Ignoring updaing audio notification");
		} else {
			User user = User.getInstance(context);
			User other = user.other;

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			String partnerName = "";
			if(other != null && other.name != null) {
				partnerName = other.name;
			}
			String text = context.getResources().getString(R.string.notification_audio, partnerName);

			if(!preview) {
				int defaults = 0;
				if (alert) {
					UserPreferences userPreferences = UserPreferences.getInstance(context);
					Uri uri = null;
					String uriString = userPreferences.getString("juliet_notification_uri");
					if (uriString != null) uri = Uri.parse(uriString);

					if (uri == null) {
						defaults |= Notification.DEFAULT_SOUND;
					} else {
						mBuilder.setSound(uri);
					}
				}
				if (vibrate) {
					defaults |= Notification.DEFAULT_VIBRATE;
				}
				mBuilder.setDefaults(defaults);
			}

			mBuilder.setTicker(text);
			mBuilder.setContentText(text);
			mBuilder.setContentTitle(partnerName);
			setUserImage(context, other, mBuilder);

			// Unlike the image notification, this content intent is set whatever the status_bar
			// preference says.
			Intent notificationIntent = new Intent(context, TimelineActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);

			if(path != null) {
				// action: play
				Intent playIntent = new Intent();
				playIntent.setAction("com.mivefen.juliet.notification_actions");
				playIntent.putExtra("itemID", tag);
				playIntent.putExtra("action", JulietConfig.PLAY_AUDIO);
				playIntent.putExtra("path", path);
				// PendingIntent matching ignores extras, so each command needs its own request
				// code. Adding the command constant to the tag's hash keeps Play, Pause and Stop
				// distinct per item. FLAG_UPDATE_CURRENT then refreshes the path extra on reposts.
				PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, tag.hashCode() + JulietConfig.PLAY_AUDIO, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// action: pause
				Intent pauseIntent = new Intent();
				pauseIntent.setAction("com.mivefen.juliet.notification_actions");
				pauseIntent.putExtra("itemID", tag);
				pauseIntent.putExtra("action", JulietConfig.PAUSE_AUDIO);
				pauseIntent.putExtra("path", path);
				PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, tag.hashCode() + JulietConfig.PAUSE_AUDIO, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// action: stop
				Intent stopIntent = new Intent();
				stopIntent.setAction("com.mivefen.juliet.notification_actions");
				stopIntent.putExtra("itemID", tag);
				stopIntent.putExtra("action", JulietConfig.STOP_AUDIO);
				stopIntent.putExtra("path", path);
				PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, tag.hashCode() + JulietConfig.STOP_AUDIO, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				if (!ask) {
					mBuilder.addAction(R.drawable.notification_audio_play, context.getResources().getString(R.string.audio_play), playPendingIntent);
				} else {
					mBuilder.addAction(R.drawable.notification_audio_pause, context.getResources().getString(R.string.audio_pause), pausePendingIntent);
					mBuilder.addAction(R.drawable.notification_audio_stop, context.getResources().getString(R.string.audio_stop), stopPendingIntent);
				}
			}

			mBuilder.setAutoCancel(true);

			synchronized (notificationTags) {
				notificationTags.add(tag);
			}

			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(tag, ID_TIMELINE, mBuilder.build());
		}
	}

	@Override
	public void showThumbkissNotification(Context context) {
		User other = User.getInstance(context).other;
		String partnerName = "";
		if(other != null && other.name != null) {
			partnerName = other.name;
		}
		String text = context.getResources().getString(R.string.notification_thumbkiss, partnerName);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
		nBuilder.setSmallIcon(R.drawable.notification_icon);
		nBuilder.setContentTitle(partnerName);
		nBuilder.setContentText(text);
		nBuilder.setAutoCancel(false);
		nBuilder.setOngoing(true);

		setUserImage(context, other, nBuilder);

		Intent pendingIntent = new Intent(context, TimelineActivity.class);
		pendingIntent.putExtra("pending", 1);
		pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		nBuilder.setContentIntent(contentIntent);

		NotificationManager nmLive = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmLive.notify(ID_LIVE, nBuilder.build());
	}

	@Override
	public void showLiveSketchNotification(Context context) {
		User other = User.getInstance(context).other;
		String partnerName = "";
		if(other != null && other.name != null) {
			partnerName = other.name;
		}
		String text = context.getResources().getString(R.string.notification_live_sketch, partnerName);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
		nBuilder.setSmallIcon(R.drawable.notification_icon);
		nBuilder.setContentTitle(partnerName);
		nBuilder.setContentText(text);
		nBuilder.setAutoCancel(false);
		nBuilder.setOngoing(true);

		setUserImage(context, other, nBuilder);

		Intent pendingIntent = new Intent(context, TimelineActivity.class);
		pendingIntent.putExtra("pending", 2);
		pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pendingIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		nBuilder.setContentIntent(contentIntent);

		NotificationManager nmLive = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmLive.notify(ID_LIVE, nBuilder.build());
	}

	@Override
	public void showTodoListNotification(Context context) {
		boolean active = Preferences.getInstance(context).getBoolean("shared_list_notifications", true);
		if(active) {
			// check if already showing dont show more
			if (notificationTodoListShowing) {
				Trace.d(TAG, "Todo list notification already showing. Ignoring this");
			} else {
				notificationTodoListShowing = true;

				Preferences preferences = Preferences.getInstance(context);
				boolean vibrate = preferences.getBoolean("vibrate", true);
				boolean alert = preferences.getBoolean("alert", true);

				User user = User.getInstance(context);
				User other = user.other;

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setSmallIcon(R.drawable.notification_icon);
				String name = "";
				if (other != null && other.name != null) {
					name = other.name;
				}

				String text = context.getResources().getString(R.string.notification_todo, name);

				int defaults = 0;
				if (alert) {
					UserPreferences userPreferences = UserPreferences.getInstance(context);
					Uri uri = null;
					String uriString = userPreferences.getString("juliet_notification_uri");
					if (uriString != null) uri = Uri.parse(uriString);

					if (uri == null) {
						defaults |= Notification.DEFAULT_SOUND;
					} else {
						mBuilder.setSound(uri);
					}
				}
				if (vibrate) {
					defaults |= Notification.DEFAULT_VIBRATE;
				}
				mBuilder.setDefaults(defaults);
				mBuilder.setContentTitle(name);
				mBuilder.setContentText(text);
				mBuilder.setAutoCancel(true);

				setUserImage(context, other, mBuilder);

				// show our notification
				Intent notificationIntent = new Intent(context, TimelineActivity.class);
				notificationIntent.putExtra("pending", 3);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(contentIntent);

				Notification notification = mBuilder.build();
				NotificationManager mNotificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(ID_TODO_LIST, notification);
			}
		}
	}

	@Override
	public void showDateReminderNotification(Context context, DateItem item) {
		java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		java.text.DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		int defaults = 0;
		mBuilder.setSmallIcon(R.drawable.notification_icon);
		mBuilder.setContentTitle(context.getText(R.string.date_notification_title));
		String text = "";
		if(item.getStartDate() != null) {
			String timeString = "";
			if (!"year".equalsIgnoreCase(item.repeat)) {
				timeString = " "+tf.format(item.getStartDate());
			}
			text = df.format(item.getStartDate())+timeString+": ";
		}

		mBuilder.setContentText(text+item.getTitle(context));
		mBuilder.setTicker(context.getText(R.string.date_notification_title));
		mBuilder.setAutoCancel(true);

		// Sets the LED colour and its blink timing, with 1000 ms on and 300 ms off.
		mBuilder.setLights(context.getResources().getColor(R.color.blue_pair), 1000, 300);
		mBuilder.setWhen(0);

		// show our notification
		Intent notificationIntent = new Intent(context, TimelineActivity.class);
		notificationIntent.putExtra("pending", 4);
		notificationIntent.putExtra("date", item.id);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Extras are ignored when PendingIntents are matched, so a clock-based request code gives
		// each reminder its own intent carrying its own date id.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) (System.currentTimeMillis() & 0xFFFFFFFFL),
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		if(Preferences.getInstance(context).getBoolean("alert", true)) {
			UserPreferences userPreferences = UserPreferences.getInstance(context);
			Uri uri = null;
			String uriString = userPreferences.getString("juliet_notification_uri");
			if (uriString != null) uri = Uri.parse(uriString);

			if (uri == null) {
				defaults |= Notification.DEFAULT_SOUND;
			} else {
				mBuilder.setSound(uri);
			}
		}

		if(Preferences.getInstance(context).getBoolean("vibrate", true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		mBuilder.setDefaults(defaults);

		long notificationId = System.currentTimeMillis();
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify((int) (notificationId & 0xFFFFFFFFL), mBuilder.build());
	}

	@Override
	public void updateNotification(final Context context, final TimelineItem item) {
		if(item != null) {
			GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
				@Override
				public void run() {
					final String id = item.itemId;
					final String event = item.eventType;
					final String media = item.mediaType;

					Bitmap thumbImage = null;
					if ("media".equalsIgnoreCase(event) && "audio".equalsIgnoreCase(media)) {
						String file = MediaHelper.getFilePathForItemId(context, id, MediaHelper.AUDIO);
						Core.getNotificationManager().updateAudioNotification(context, item.itemId, file, false);
					} else if ("location".equalsIgnoreCase(event) || ("media".equalsIgnoreCase(event)
							&& ("video".equalsIgnoreCase(media) || "image".equalsIgnoreCase(media)))) {
						// videos use their thumbnail, images and locations the image thumbnail
						String file = MediaHelper.getFileUriForItemId(context, id, "media".equalsIgnoreCase(event) && "video".equalsIgnoreCase(media) ? 4 : 0);
						try {
							// get() blocks until the image loads. Any Throwable leaves thumbImage
							// null, and then nothing below is reposted.
							thumbImage = Picasso.with(context).load(file).resize(500, 500, true).get();
						} catch (Throwable e) {
							e.printStackTrace();
						} // if there was problem with notification bitmap just null it
						if (thumbImage != null) {
							int width = thumbImage.getWidth();
							int height = thumbImage.getHeight();

							Bitmap.Config config = thumbImage.getConfig();
							// getConfig can return null for some bitmaps, so RGB_565 is used as
							// the fallback when creating the copy.
							if (config == null) {
								config = Bitmap.Config.RGB_565;
							}

							// The copy is erased to white before the thumbnail is drawn on it, so
							// transparent pixels show as white.
							Bitmap bitmapConvert = Bitmap.createBitmap(width, height, config);
							if (bitmapConvert != null) {
								bitmapConvert.eraseColor(Color.WHITE);
								Canvas canvas = new Canvas(bitmapConvert);
								canvas.drawBitmap(thumbImage, 0, 0, null);

								int codeOld = thumbImage.hashCode();
								int codeNew = bitmapConvert.hashCode();

								// The source bitmap is recycled once it has been drawn into the
								// copy, but only when the two references are different objects.
								if(codeOld != codeNew) {
									if(!thumbImage.isRecycled()) thumbImage.recycle();
								}

								thumbImage = bitmapConvert;
							}

							if(thumbImage != null && !item.isSecret) {
								String tag = item.itemId;
								synchronized (notificationTags) {
									for (String notificationTag : notificationTags) {
										if (notificationTag.equalsIgnoreCase(tag)) {
											// This call adds to notificationTags while the loop is
											// iterating it. The lock is reentrant, and the break
											// right after keeps the for-each from reading the list
											// again, which would throw
											// ConcurrentModificationException.
											showImageNotification(context, item, thumbImage, true);
											break;
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void updateNotificationLastTag(Context context, String tag) {
		if(tag.compareToIgnoreCase(notificationLastTag) > 0) {
			notificationLastTag = tag;
		}
	}

	@Override
	public void clearAllNotifications(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	@Override
	public void clearTimelineNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This only removes the untagged summary. Tagged notifications need the per-tag cancel in
		// the loop.
		nm.cancel(ID_TIMELINE);
		synchronized (notificationTags) {
			for(int i = 0; i < notificationTags.size(); i++) {
				String tag = notificationTags.get(i);
				if(tag != null) nm.cancel(tag, ID_TIMELINE);
				updateNotificationLastTag(context, tag);
			}

			notificationTags.clear();
		}
		notificationTextMap.clear();
	}

	@Override
	public void clearLiveNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID_LIVE);
	}

	@Override
	public void clearTodoListNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID_TODO_LIST);
		// Resetting here is what lets showTodoListNotification post again.
		notificationTodoListShowing = false;
	}

	/**
	 * Rebuilds the inbox summary from every stored text. The content text gives the unread count,
	 * and the badge number is shown only from two messages up. forceSilent drops lights, sound and
	 * vibration, which is how reposts after a removal stay quiet. It is synchronized on the
	 * instance, so two calls cannot interleave their cancel and post.
	 */
	private synchronized void showNotification(Context context, boolean forceSilent) {
		Preferences preferences	= Preferences.getInstance(context);
		boolean vibrate			= preferences.getBoolean("vibrate", true);
		boolean status_bar		= preferences.getBoolean("status_bar", true);
		boolean alert			= preferences.getBoolean("alert", true);

		User user = User.getInstance(context);
		User other = user.other;

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.notification_icon);
		int defaults = 0;
		String partnerName = "";

		if(other != null && other.name != null) partnerName = other.name;

		if(status_bar) {
			Intent notificationIntent = new Intent(context, TimelineActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		} else {
			mBuilder = new NotificationCompat.Builder(context);
		}

		if(!forceSilent) {
			// always flash the lights
			defaults |= Notification.DEFAULT_LIGHTS;
			if (alert) {
				UserPreferences userPreferences = UserPreferences.getInstance(context);
				Uri uri = null;
				String uriString = userPreferences.getString("juliet_notification_uri");
				if (uriString != null) uri = Uri.parse(uriString);

				if (uri == null) {
					defaults |= Notification.DEFAULT_SOUND;
				} else {
					mBuilder.setSound(uri);
				}
			}
			if (vibrate) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
		}

		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(defaults);
		setUserImage(context, other, mBuilder);

		mBuilder.setContentTitle(partnerName);
		mBuilder.setContentText(context.getResources().getString(R.string.notification_unread_messages, notificationTextMap.size()));
		mBuilder.setSmallIcon(R.drawable.notification_icon);
		// A single message shows no number, so the badge appears only from two messages upward.
		if(notificationTextMap.size() > 1) mBuilder.setNumber(notificationTextMap.size());

		// inbox style lists each pending message on its own line
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(mBuilder);
		inboxStyle.setBigContentTitle(partnerName);
		String email = user.email;
		if (email == null) {
			email = user.userID;
		}
		// The summary names the local user with their email, or their userID when no email is
		// stored.
		inboxStyle.setSummaryText(""+user.name+" ("+email+")");

		synchronized (notificationTextMap) {
			for (Iterator<String> iterator = notificationTextMap.keySet().iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				CharSequence text = notificationTextMap.get(key);

				if(text != null) {
					// Long lines are cut to 40 characters plus "...". Example: a 45-character text
					// becomes the first 40 characters followed by "...", 43 characters in all.
					if (text.length() > 40) {
						text = text.subSequence(0, 40) + "...";
					}
					inboxStyle.addLine(text);
				}
			}
		}

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// cancel the existing summary first when there are fewer than ten messages
		if(notificationTextMap.size() < 10) mNotificationManager.cancel(ID_TIMELINE);

		// post the summary if there are any messages
		if(notificationTextMap.size() > 0) {
			try {
				mNotificationManager.notify(ID_TIMELINE, mBuilder.build());
			} catch (java.lang.RuntimeException e) {
				// A RuntimeException from posting is retried once without the large icon set by
				// setUserImage. A second failure goes to the caller.
				mBuilder.setLargeIcon(null);
				mNotificationManager.notify(ID_TIMELINE, mBuilder.build());
			}
		}
	}

	/**
	 * Builds the line for one item: the partner name, or the default name if none is known,
	 * followed by an event-specific string. With hide_preview set every event gets the generic
	 * message. Text events append ": " and the text itself. Unknown events, media types and pair
	 * types fall back to the generic message. The format argument "" fills each string's
	 * placeholder.
	 */
	public CharSequence getNotificationMessage(Context context, TimelineItem item) {
		boolean hide_preview	= Preferences.getInstance(context).getBoolean("hide_preview", false);
		User user = User.getInstance(context);
		User other = user.other;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String partnerName = context.getResources().getString(R.string.default_partner_name);
		if(other != null && other.name != null) partnerName = other.name;
		ssb.append(partnerName);
		if(hide_preview) {
			ssb.append(context.getResources().getString(R.string.notification_message, ""));
		} else {
			String event = item.eventType;
			if ("text".equalsIgnoreCase(event)) {
				ssb.append(": ");
				ssb.append(item.text);
			} else if ("sticker".equalsIgnoreCase(event)) {
				ssb.append(context.getResources().getString(R.string.notification_sticker, ""));
			} else if ("media".equalsIgnoreCase(event)) {
				String mediaType = item.mediaType;
				// The secret check comes before the media type, so a secret image, video or audio
				// item never names its type.
				if(item.isSecret) {
					ssb.append(context.getResources().getString(R.string.notification_secret, ""));
				} else if ("image".equalsIgnoreCase(mediaType)) {
					ssb.append(context.getResources().getString(R.string.notification_image, ""));
				} else if ("video".equalsIgnoreCase(mediaType)) {
					ssb.append(context.getResources().getString(R.string.notification_video, ""));
				} else if ("audio".equalsIgnoreCase(mediaType)) {
					ssb.append(context.getResources().getString(R.string.notification_audio, ""));
				} else {
					ssb.append(context.getResources().getString(R.string.notification_message, ""));
				}
			} else if ("nudge".equalsIgnoreCase(event)) {
				ssb.append(context.getResources().getString(R.string.notification_nudge, ""));
			} else if ("location".equalsIgnoreCase(event)) {
				ssb.append(context.getResources().getString(R.string.notification_location, ""));
			} else if ("pair".equalsIgnoreCase(event)) {
				String type = item.pairType;
				if ("pair".equalsIgnoreCase(type)) {
					ssb.append(context.getResources().getString(R.string.notification_paired, ""));
				} else if ("unpair".equalsIgnoreCase(type)) {
					ssb.append(context.getResources().getString(R.string.notification_unpaired, ""));
				} else if ("rekindle".equalsIgnoreCase(type)) {
					ssb.append(context.getResources().getString(R.string.notification_rekindled, ""));
				} else {
					ssb.append(context.getResources().getString(R.string.notification_message, ""));
				}
			} else {
				ssb.append(context.getResources().getString(R.string.notification_message, ""));
			}
		}
		return ssb;
	}

	@TargetApi(11)
	private void setUserImage(Context context, User user, NotificationCompat.Builder mBuilder) {
		if(Build.VERSION.SDK_INT >= 11) {
			if(user != null) {
				if(user.photoURL != null) {
					try {
						int w = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
						int h = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
						mBuilder.setLargeIcon(Picasso.with(context).load(MediaHelper.getFileUriForUserProfilePicture(context, user.userID)).resize(w, h, false).get());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
