/*
 * Shows notification settings: choosing an alert tone and listing and deleting the push tokens
 * registered for this user. The tone picker is not started here but handed to a delegate along
 * with request code ALERT_TONE, and the picked URI comes back through onActivityResult, which
 * saves it where the click handler reads it next time. updateNotificationTokens rebuilds the token
 * list from the User singleton's gcmData and admData and keeps those fields current. Deleting runs
 * on background threads, removes every listed token except this device's registration ID, and
 * schedules a list rebuild on the UI thread after each removal.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.mivefen.juliet.JulietNotificationManager;
import com.mivefen.juliet.JulietNotificationSettingsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.UserPreferences;
import com.mivefen.juliet.core.model.User;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceCategory;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationSettingsFragment extends BasePreferenceFragment {
	private final static String TAG = "NotificationSettingsFragment";
	/**
	 * Request code shared by the delegate launch and the check in onActivityResult; both must use
	 * the same value.
	 */
	private final static int ALERT_TONE = 5;
	
	/**
	 * Nothing launches the tone picker until a delegate is set.
	 */
	private JulietNotificationSettingsDelegate delegate;
	/**
	 * Both arrays are reassigned by updateNotificationTokens, so they reflect the User data as of
	 * the last rebuild.
	 */
	private JSONArray gcmData;
	private JSONArray admData;
	
	public void setDelegate(JulietNotificationSettingsDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notification_settings);
		
		Preference alertTone = findPreference("alert_tone");
		alertTone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Trace.d(TAG, "Change Alert tone");
				
				UserPreferences userPreferences = UserPreferences.getInstance(getSupportActivity());
				// The system default notification tone is preselected unless a tone was stored
				// earlier by onActivityResult.
				Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(getSupportActivity(), RingtoneManager.TYPE_NOTIFICATION);
				
				String stringForRingtone = userPreferences.getString("juliet_notification_uri");
				if(stringForRingtone != null) {
					// Find the actual ringtone.
					ringtone = Uri.parse(stringForRingtone);
				}
				
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,getSupportActivity().getResources().getString(R.string.settings_select_tone));
				// Hiding the default and silent entries means a successful pick always returns a
				// concrete tone URI.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
				
				if(delegate != null) {
					delegate.notificationSettingsDidSelectSecureIntent(intent, ALERT_TONE);
				}
				
				// Returning false leaves any further click handling to the preference itself.
				return false;
			}
		});
		
		// Set before the click handler can run; updateNotificationTokens below reloads it along
		// with admData.
		gcmData = User.getInstance(getSupportActivity()).gcmData;
		Preference deleteNotificationTokens = findPreference("delete_notification_tokens");
		deleteNotificationTokens.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setTitle(R.string.notification_settings_delete_dialog_title);
				builder.setMessage(R.string.notification_settings_delete_dialog_message);
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// GCM and ADM deletions are independent; each list that is non-empty gets
						// its own toast and background job.
						if(gcmData != null && gcmData.length() > 0) {
							Toast.makeText(getSupportActivity(), R.string.notification_settings_deleting, Toast.LENGTH_LONG).show();
							// Each removal reloads gcmData, so the job works through the tokens
							// shown when the user confirmed.
							final JSONArray gcmTokens = gcmData;
							
							// Let's do this in the background.
							GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
								@Override
								public void run() {
									// Clean up C2DM if necessary
									Romeo.getInstance(getSupportActivity()).cleanUpC2dm();
									// Tokens equal to this ID, compared ignoring case, are kept so
									// this device stays registered; a null ID means every listed
									// token is removed.
									String key = GCMRegistrar.getRegistrationId(getSupportActivity());
									
									for(int i = 0; i < gcmTokens.length(); i++) {
										try {
											String token = gcmTokens.getJSONObject(i).optString("t");
											if(token != null) {
												if(key == null || token.equalsIgnoreCase(key) == false) {
													// Let's delete the token on the server side AND
													// unregister from GCM.
													Romeo.getInstance(getSupportActivity()).removeGCMPushRegistrationIfNeeded(token);
													// The rebuild touches preferences, so it is posted
													// to the UI thread once per removed token.
													GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
														@Override
														public void run() {
															updateNotificationTokens();
														}
													});
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
						
						if(admData != null && admData.length() > 0) {
							Toast.makeText(getSupportActivity(), R.string.notification_settings_deleting, Toast.LENGTH_LONG).show();
							// Each removal reloads admData, so the job works through the tokens
							// shown when the user confirmed.
							final JSONArray admTokens = admData;
							
							// Let's do this in the background.
							GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
								@Override
								public void run() {
									// Clean up C2DM if necessary
									Romeo.getInstance(getSupportActivity()).cleanUpC2dm();
									
									// Stays null when the ADM class is absent or the lookup
									// throws, in which case every ADM token is removed.
									String key = null;
									try {
										Class.forName("com.amazon.device.messaging.ADM");
										ADM adm = new ADM(getSupportActivity());
										key = adm.getRegistrationId();
									} catch (Exception e) {
										
									}
									
									for(int i = 0; i < admTokens.length(); i++) {
										try {
											String token = admTokens.getJSONObject(i).optString("t");
											if(token != null) {
												if(key == null || token.equalsIgnoreCase(key) == false) {
													// Let's delete the token on the server side AND
													// unregister from ADM.
													Romeo.getInstance(getSupportActivity()).removeADMPushRegistrationIfNeeded(token);
													GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
														@Override
														public void run() {
															updateNotificationTokens();
														}
													});
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
				});
				
				// Cancel only dismisses; nothing is deleted.
				builder.setNegativeButton(R.string.cancel, null);
				
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		});
		
		updateNotificationTokens();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.startTimedEvent("NOTIFICATION_SETTINGS_START");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Analytics.endTimedEvent("NOTIFICATION_SETTINGS_START");
		Analytics.logEvent("NOTIFICATION_SETTINGS_FINISH");
	}
	
	private void updateNotificationTokens() {
		// If the category is missing or of another type, the list is left unchanged.
		Preference notificationTokens = findPreference("category_notification_tokens");
		if(notificationTokens != null) {
			if(notificationTokens instanceof PreferenceCategory) {
				PreferenceCategory preferenceCategory = (PreferenceCategory)notificationTokens;
				
				// Remove the old items. Reserve index 0 because it 
				// holds the delete item.
				Preference deleteItem = preferenceCategory.getPreference(0);
				preferenceCategory.removeAll();
				preferenceCategory.addPreference(deleteItem);

				gcmData = User.getInstance(getSupportActivity()).gcmData;
				if(gcmData != null && gcmData.length() > 0) {
					try {
						// Figure out this device's token.
						String deviceToken = JulietNotificationManager.getDeviceToken(getSupportActivity());
						
						for(int i = 0; i < gcmData.length(); i++) {
							String token = gcmData.getJSONObject(i).optString("t");
							Preference preference = new Preference(getSupportActivity());
							preference.setTitle(token);
							
							if(token != null && deviceToken != null) {
								if(token.equalsIgnoreCase(deviceToken)) {
									preference.setSummary(R.string.notification_settings_this_device);
								}
							}
							
							((PreferenceCategory) notificationTokens).addPreference(preference);
						}
					} catch (JSONException e) {
						// A malformed entry stops the rest of that list, but entries already added
						// stay.
						e.printStackTrace();
					}
				}	
				
				// Reloaded here as well, so the next delete confirmation works on the latest ADM
				// tokens.
				admData = User.getInstance(getSupportActivity()).admData;
				if(admData != null && admData.length() > 0) {
					try {
						String deviceToken = JulietNotificationManager.getDeviceToken(getSupportActivity());
						
						for(int i = 0; i < admData.length(); i++) {
							String token = admData.getJSONObject(i).optString("t");
							Preference preference = new Preference(getSupportActivity());
							preference.setTitle(token);
							
							if(token != null && deviceToken != null) {
								if(token.equalsIgnoreCase(deviceToken)) {
									preference.setSummary(R.string.notification_settings_this_device);
								}
							}
							
							((PreferenceCategory) notificationTokens).addPreference(preference);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Trace.d("Settings", "On Activity Result " + requestCode);
		// A cancelled picker leaves the stored tone unchanged.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == ALERT_TONE) {
				Uri ringtone = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				UserPreferences userPreferences = UserPreferences.getInstance(getSupportActivity());
				// Stored as a string under the same key the tone click handler parses back into a
				// Uri.
				userPreferences.setString("juliet_notification_uri", ringtone.toString());
			}
		}
	}
	
}
