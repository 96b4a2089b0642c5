/*
 * Builds the app's settings screen from the settings XML resource and wires each preference to its
 * behaviour. onCreate looks up the preferences, loads their starting state from Preferences and
 * from the User settings map, and attaches listeners. Some listeners store values directly. Others
 * hand intents to the JulietSettingsDelegate or run server work on GrandCentralDispatch background
 * threads. Passcode changes go through PasscodeLockActivity, and onActivityResult applies the
 * outcome through setSecurity. City-sharing toggles are debounced through
 * updateCitySharingRunnable and flushed in onPause.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;

import com.mivefen.juliet.JulietSettingsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.NotificationSettingsActivity;
import com.mivefen.juliet.activity.PasscodeLockActivity;
import com.mivefen.juliet.activity.ProfileSettingsActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.UserPreferences;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.service.CitySharingService;

import java.util.HashMap;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.EditTextPreference;
import org.holoeverywhere.preference.ListPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.SwitchPreference;
import org.holoeverywhere.widget.ListView;

public class SettingsFragment extends BasePreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Argument key: when the fragment's arguments hold true under this key, onCreate scrolls the
     * list to the archive area after a delay.
     */
    public static final String ARCHIVE_SETTINGS = "archiveSettings";

    /**
     * Looked up in onCreate; setSecurity does nothing while this is still null.
     */
    private SwitchPreference security;

    /**
     * Request codes for results handled in onActivityResult. They differ from the "requestCode"
     * extras put on the PasscodeLockActivity intents (0, 2, 3), which are a separate value read by
     * that activity.
     */
    private static final int PASS_CHANGE = 2;
    private static final int PASS_CREATE = 3;
    private static final int PASS_REMOVE = 4;
    /**
     * No intent with this code is started here, but onActivityResult still handles it by storing
     * the picked ringtone URI.
     */
    private static final int ALERT_TONE = 5;

    private Preference changePass;
    private ListPreference requirePass;
    private EditTextPreference shortcutName;
    private Preference createShortcut;
    private ListPreference archive;
    private Preference followUsOnTwitter;
    private Preference followUsOnFacebook;
    private SwitchPreference shareMusicStatus;
    private SwitchPreference shareCurrentCity;
    private Preference credits;

    private Preferences preferences;
    private Romeo romeo;
    /**
     * Receives secure intents, logout and social-link requests. Every caller checks it for null,
     * so those clicks do nothing until setDelegate is called.
     */
    private JulietSettingsDelegate delegate;

    /**
     * Applies a passcode on/off outcome to storage and UI together: it writes the "security" flag,
     * sets the switch, and enables the change and require-passcode rows only while security is on.
     * Before onCreate has found the switch, the call is ignored entirely and nothing is stored.
     */
    public void setSecurity(boolean value) {
        if (security != null) {
            preferences.setBoolean("security", value);
            security.setChecked(value);

            changePass.setEnabled(value);
            requirePass.setEnabled(value);

            // Refreshes the summary so it shows the currently selected require-passcode entry.
            requirePass.setSummary(requirePass.getEntry());
        }
    }

    public void setDelegate(JulietSettingsDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because each lookup depends on the
        // inflated settings hierarchy.
        addPreferencesFromResource(R.xml.settings);
        final User user;
        final Romeo romeo = this.romeo = Romeo.getInstance(getSupportActivity());
        final Preferences preferences = this.preferences = Preferences.getInstance(getSupportActivity());
        user = User.getInstance(getSupportActivity());
        // May be null when there is no partner; the unpair dialog and the city-sharing summary
        // both fall back to default_partner_name in that case.
        final User partner = user.other;

        Preference profileSettings = findPreference("profile_settings");
        profileSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (delegate != null) {
                    Intent intent = new Intent(getSupportActivity(), ProfileSettingsActivity.class);
                    // A request code of -1 tells the delegate that no result is expected, unlike
                    // the passcode flows below.
                    delegate.settingsDidSelectSecureIntent(intent, -1);
                }
                return false;
            }
        });

        createShortcut = findPreference("create_shortcut");
        createShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the stored name, defaulting to app_name, so the installed shortcut always
                // matches what the name row shows.
                installShortcut(preferences.getString("shortcut_name", getResources().getString(R.string.app_name)));
                return false;
            }
        });

        shortcutName = (EditTextPreference) findPreference("shortcut_name");
        shortcutName.setSummary(preferences.getString("shortcut_name", getResources().getString(R.string.app_name)));
        // Returning false stops the preference from saving the raw value itself. This listener
        // stores the trimmed value and sets the text instead. For example, an entry of "  Us " is
        // saved, shown and installed as "Us".
        shortcutName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                Trace.d(TAG, "The new value for shortcut name is " + object);
                boolean result = false;
                if (object != null && object instanceof String) {
                    // The old name has to be read before the new one is stored, because the
                    // uninstall broadcast must name the shortcut as it was installed.
                    String oldShortcut = preferences.getString("shortcut_name", getResources().getString(R.string.app_name));
                    uninstallShortcut(oldShortcut);

                    String newShortcut = ((String) object).trim();
                    preferences.setString("shortcut_name", newShortcut);
                    shortcutName.setSummary(newShortcut);
                    installShortcut(newShortcut);

                    Analytics.logEvent("SETTINGS_SHORTCUT_NAME_CHANGED");
                    shortcutName.setText(newShortcut);
                }

                return result;
            }
        });

        security = (SwitchPreference) findPreference("security");
        // Read once here; it only decides whether the require-passcode summary is filled at
        // start-up.
        boolean isSecure = preferences.getBoolean("security", false);

        // Returns false so the switch does not flip right away. The switch changes only after
        // PasscodeLockActivity reports back, through setSecurity in onActivityResult.
        security.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                boolean isSecure = (Boolean) object;
                final int requestCode;
                Intent intent = new Intent(getSupportActivity(), PasscodeLockActivity.class);

                // Turning the switch on asks for a new passcode (PASS_CREATE); turning it off asks
                // for confirmation to remove it (PASS_REMOVE).
                if (isSecure) {
                    intent.putExtra("requestCode", 0);
                    requestCode = PASS_CREATE;

                    if (delegate != null) {
                        delegate.settingsDidSelectSecureIntent(intent, requestCode);
                    }
                }

                else {
                    intent.putExtra("requestCode", 3);
                    requestCode = PASS_REMOVE;

                    if (delegate != null) {
                        delegate.settingsDidSelectSecureIntent(intent, requestCode);
                    }
                }

                return false;
            }
        });

        // Hide expired events
        SwitchPreference hideExpiredEvents = (SwitchPreference) findPreference("hide_expired_events");
        // This is a per-user setting, not a Preferences entry. A missing value (null) is shown as
        // unchecked.
        Object hideExpiredSetting = user.getSettings("hide_expired_events");
        if (null == hideExpiredSetting) {
            hideExpiredEvents.setChecked(false);
        }
        else {
            boolean hide = (Boolean) hideExpiredSetting;
            hideExpiredEvents.setChecked(hide);
        }

        hideExpiredEvents.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                boolean hide = (Boolean) object;
                user.putSettings("hide_expired_events", hide);

                // Returning true lets the switch show the new state; the value itself is saved in
                // the user settings map.
                return true;
            }
        });

        // Enter message to send
        SwitchPreference enterToSend = (SwitchPreference) findPreference("enter_to_send");
        // Same pattern as hide_expired_events: null shows as unchecked, and changes are written
        // back to the user settings map.
        Object enterToSendSettings = user.getSettings("enter_to_send");

        if (null == enterToSendSettings) {
            enterToSend.setChecked(false);
        }
        else {
            boolean enter = (Boolean) enterToSendSettings;
            enterToSend.setChecked(enter);
        }

        enterToSend.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                boolean enter = (Boolean) object;
                user.putSettings("enter_to_send", enter);

                return true;
            }
        });

        // Enabled and disabled by setSecurity, so it can only be tapped while a passcode exists.
        changePass = (Preference) findPreference("security_change");
        changePass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int requestCode;
                Intent intent = new Intent(getSupportActivity(), PasscodeLockActivity.class);
                // Returns false because changing the passcode only starts PasscodeLockActivity.
                // The result is logged in onActivityResult under PASS_CHANGE.
                intent.putExtra("requestCode", 2);
                requestCode = PASS_CHANGE;

                if (delegate != null) {
                    delegate.settingsDidSelectSecureIntent(intent, requestCode);
                }

                return false;
            }
        });

        requirePass = (ListPreference) findPreference("security_require");
        // When security is off the summary is left as defined in XML, since the row is disabled
        // anyway.
        if (isSecure) {
            requirePass.setSummary(requirePass.getEntry());
        }

        requirePass.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // The change listener runs before the ListPreference stores the new value, so
                // getEntry would still return the old entry. Waiting 100 ms lets the summary pick
                // up the new selection.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requirePass.setSummary(requirePass.getEntry());
                    }
                }, 100L);
                return true;
            }
        });

        archive = (ListPreference) findPreference("archive");
        // The archive period is stored in the user settings as an Integer of seconds. The list
        // values are strings, so the Integer is joined to "" before findIndexOfValue.
        Object archiveObject = user.getSettings("archive");
        if (null != archiveObject) {
            int currentArchive = (Integer) archiveObject;
            int currentIndex = archive.findIndexOfValue(currentArchive + "");
            // A stored value that matches no list entry (-1) leaves the list selection and summary
            // as they were.
            if (currentIndex != -1) {
                archive.setValueIndex(currentIndex);
                archive.setSummary(archive.getEntry());
            }
        } else {
            Trace.d(TAG, "Experiment no archive settings");
            archive.setSummary(archive.getEntry());
        }

        archive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                // Delayed by 100 ms for the same reason as requirePass, so the summary and the
                // stored value reflect the new choice.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        archive.setSummary(archive.getEntry());

                        // This local int shadows the archive field for the rest of run. The field
                        // is used only in the summary line above.
                        int archive = Integer.parseInt((String) newValue);
                        user.putSettings("archive", archive);

                        // Both flags are cleared so that the timeline reload below does not rely
                        // on state recorded under the old archive period.
                        Preferences.getInstance(getSupportActivity()).remove("backwardDone");
                        Preferences.getInstance(getSupportActivity()).remove("hasArchivedItems");

                        // Reads the value back from the user settings just written, and only trims
                        // the timeline when it is present.
                        Object archiveObject = User.getInstance(getSupportActivity()).getSettings("archive");
                        if (null != archiveObject) {
                            long archiveOffset = (Integer)archiveObject;
                            // The offset is in seconds and the clock is in milliseconds. For
                            // example, 604800 (seven days) gives a cutoff of now minus 604,800,000
                            // ms. An offset of 0 passes a cutoff of 0.
                            long cutoff = 0 == archiveOffset ? 0 : System.currentTimeMillis() - archiveOffset * 1000;
                            romeo.deleteTimelineItemsBefore(cutoff);
                        }

                        // The timeline reload runs off the UI thread because it goes through Romeo
                        // and must not block the settings screen.
                        GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
                            @Override
                            public void run() {
                                romeo.timeline(false);
                            }
                        });
                    }
                }, 100L);
                return true;
            }
        });

        Preference notification_settings = (Preference) findPreference("notification_settings");
        notification_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (delegate != null) {
                    Intent intent = new Intent(getSupportActivity(), NotificationSettingsActivity.class);
                    // Like profile settings, this is passed with request code -1, so no result
                    // comes back here.
                    delegate.settingsDidSelectSecureIntent(intent, -1);
                }
                return false;
            }
        });

        Preference signout = findPreference("signout");
        signout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (delegate != null) {
                    delegate.settingsDidSelectLogout();
                }
                return false;
            }
        });

        findPreference("unpair").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Falls back to the default partner name so the confirmation message always has a
                // name to insert.
                Trace.d("Prefernce", "Unpair clicked");
                String partnerName;
                if (null != partner) {
                    partnerName = partner.name;
                } else {
                    partnerName = getSupportActivity().getResources().getString(R.string.default_partner_name);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                builder.setTitle(R.string.unpair);
                builder.setMessage(getSupportActivity().getResources().getString(R.string.settings_unpair_dialog_message, partnerName));
                builder.setPositiveButton(R.string.unpair, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putString("message", getSupportActivity().getResources().getString(R.string.settings_unpairing));

                        // Shows a progress dialog with id 0, using the "message" bundle key. It
                        // stays up until the background unpair finishes.
                        getSupportActivity().showDialog(0, bundle);

                        GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
                            @Override
                            public void run() {
                                // romeo.unpair runs on a background thread; its response is then
                                // handled on the UI thread, where dialogs and finish are allowed.
                                final JulietResponse response = romeo.unpair();

                                GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                                    @Override
                                    public void run() {
                                        // The progress dialog is removed first, on both success
                                        // and failure, before either outcome is handled.
                                        getSupportActivity().removeDialog(0);

                                        if (response.didSucceed()) {
                                            Intent intent = new Intent();
                                            // On success the hosting activity finishes with
                                            // RESULT_OK and a "quit" extra for whoever started it.
                                            // On failure the user stays here and sees an error
                                            // dialog.
                                            intent.putExtra("quit", true);
                                            getSupportActivity().setResult(Activity.RESULT_OK, intent);
                                            getSupportActivity().finish();

                                            Analytics.logEvent("SETTINGS_UNPAIR");
                                        }
                                        else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                                            builder.setTitle(R.string.unpair);
                                            builder.setMessage(R.string.romeo_unpair_error);
                                            builder.setPositiveButton(R.string.ok, null);
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        });

        shareMusicStatus = (SwitchPreference) findPreference("share_music_status");
        shareMusicStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // Only clears the music part of the live status; returning true lets the switch
                // store the new value.
                PollingService.clearMusicFromLiveStatus();

                return true;
            }
        });

        shareCurrentCity = (SwitchPreference) findPreference("share_current_city");
        // The summary names the partner, or the default partner name when there is none.
        shareCurrentCity.setSummary(getString(R.string.share_my_city_short_description, null != partner ? partner.name : getString(R.string.default_partner_name)));
        shareCurrentCity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // If sharing is turned on while no location provider is on, the user is offered the
                // location settings. The change is still stored (true is returned), but no service
                // update is scheduled.
                if ((Boolean) newValue && !CitySharingService.isLocationServicesProviderEnabled(getSupportActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                    builder.setTitle(R.string.location);
                    builder.setMessage(R.string.location_enable_city_message);
                    builder.setPositiveButton(R.string.location_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // Debounces the change: any pending update is cancelled and a new one is
                    // scheduled 1500 ms later. For example, switching on, off and on within a
                    // second leads to a single CitySharingService call with the final value. The
                    // pending flag lets onPause flush it early.
                    GrandCentralDispatch.cancelAllUiThread(updateCitySharingRunnable);
                    GrandCentralDispatch.runOnUiThreadDelayed(updateCitySharingRunnable, 1500);
                    citySharingUpdatePending = true;
                }

                return true;
            }
        });

        // Summaries are cleared so these rows show only their titles; the delegate opens the
        // actual page.
        followUsOnTwitter = (Preference) findPreference("follow_twitter");
        followUsOnTwitter.setSummary("");
        followUsOnTwitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (delegate != null) {
                    delegate.settingsDidSelectTwitter();
                }
                Analytics.logEvent("SETTINGS_FOLLOW_ON_TWITTER");
                return false;
            }
        });

        followUsOnFacebook = (Preference) findPreference("like_facebook");
        followUsOnFacebook.setSummary("");
        followUsOnFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (delegate != null) {
                    delegate.settingsDidSelectFacebook();
                }
                Analytics.logEvent("SETTINGS_LIKE_ON_FACEBOOK");
                return false;
            }
        });

        credits = (Preference) findPreference("credits");
        credits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The credits string is rendered as HTML, so markup in the resource shows as
                // formatting in the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getSupportActivity());
                dialog.setTitle(R.string.settings_credits);
                String message = getSupportActivity().getResources().getString(R.string.settings_credits_message);
                dialog.setMessage(Html.fromHtml(message));
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                Analytics.logEvent("SETTINGS_CREDITS");
                return false;
            }
        });

        // getPackageInfo throws if the package is not found. Any exception here leaves the version
        // row without a summary, while the settings screen still loads.
        try {
            Preference version = findPreference("version");
            version.setSummary(getSupportActivity().getPackageManager().getPackageInfo(getSupportActivity().getPackageName(), 0).versionName);
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return false;
                }
            });
        }
        catch (Exception e) {
            // Nothing to do
        }

        Bundle bundle = getArguments();
        // After 500 ms, so that the list has been populated, the list is scrolled to position 16
        // when the fragment is opened with ARCHIVE_SETTINGS.
        if (null != bundle && bundle.getBoolean(ARCHIVE_SETTINGS, false)) {
            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    ListView listView = getListView();
                    Trace.d(TAG, "Experiment the list view is " + listView + ", " + listView.getCount());

                    listView.setSelection(16);
                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a timed analytics event that onPause ends, so it measures each visible stretch of
        // the screen.
        Analytics.startTimedEvent("SETTINGS_START");
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.endTimedEvent("SETTINGS_START");
        Analytics.logEvent("SETTINGS_FINISH");

        // Applies a pending city-sharing update at once, so a toggle made less than 1500 ms before
        // pausing is still passed to CitySharingService.
        if (citySharingUpdatePending) {
            GrandCentralDispatch.cancelAllUiThread(updateCitySharingRunnable);
            updateCitySharingRunnable.run();
        }
    }

    /**
     * Asks the launcher, by broadcast, to add a home-screen shortcut that opens TimelineActivity
     * with ACTION_MAIN. The "duplicate" extra set to false asks the launcher not to add a second
     * copy.
     */
    public void installShortcut(String shortcutName) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName comp = new ComponentName(getSupportActivity().getPackageName(), TimelineActivity.class.getName());
        shortcutIntent.setComponent(comp);
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getSupportActivity(), R.drawable.ic_launcher));
        getSupportActivity().sendBroadcast(intent);
        Analytics.logEvent("SETTINGS_SHORTCUT_INSTALLED");
    }

    /**
     * Builds the same target intent as installShortcut, so that together with the name the
     * broadcast matches the shortcut that was installed.
     */
    public void uninstallShortcut(String shortcutName) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName comp = new ComponentName(getSupportActivity().getPackageName(), TimelineActivity.class.getName());
        shortcutIntent.setComponent(comp);
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        getSupportActivity().sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Trace.d("Settings", "On Activity Result " + requestCode);

        // Results are told apart by the PASS_* and ALERT_TONE request codes passed to the
        // delegate. Request code -1 launches never arrive here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ALERT_TONE) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                UserPreferences userPreferences = UserPreferences.getInstance(getSupportActivity());
                userPreferences.setString("juliet_notification_uri", uri.toString());
            }

            else if (requestCode == PASS_CREATE) {
                // A successful create turns security on and resets the require-passcode choice to
                // its first entry. The choice is stored as "0", so a new passcode always starts
                // from that default.
                setSecurity(true);
                requirePass.setValueIndex(0);
                requirePass.setSummary(requirePass.getEntry());
                Preferences.getInstance(null).setString("security_require", "0");

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Security", "On");
                Analytics.logEvent("SETTINGS_SECURITY_CHANGE", parameters);
            }

            else if (requestCode == PASS_REMOVE) {
                // A successful removal turns security off and resets the require-passcode value to
                // "0", so a later create does not inherit the old choice.
                setSecurity(false);
                requirePass.setValueIndex(0);
                requirePass.setSummary(requirePass.getEntry());
                Preferences.getInstance(null).setString("security_require", "0");

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Security", "Off");
                Analytics.logEvent("SETTINGS_SECURITY_CHANGE", parameters);
            }

            else if (requestCode == PASS_CHANGE) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Security", "Pass Change");
                Analytics.logEvent("SETTINGS_SECURITY_CHANGE", parameters);
            }
        }

        else {
            // On cancel the switch is put back to its state before the tap: still off after an
            // aborted create, still on after an aborted remove. A cancelled PASS_CHANGE changes
            // nothing.
            if (requestCode == PASS_CREATE) {
                setSecurity(false);
            }

            else if (requestCode == PASS_REMOVE) {
                setSecurity(true);
            }
        }
    }

    /**
     * True from when an update is scheduled until updateCitySharingRunnable runs. onPause checks
     * it to decide whether to flush the update.
     */
    private boolean citySharingUpdatePending;

    /**
     * Reads the persisted share_current_city value instead of the listener's newValue. By the time
     * it runs, the listener has returned true and the value has been stored, so the newest toggle
     * wins.
     */
    private final GrandCentralDispatch.Dispatchable updateCitySharingRunnable = new GrandCentralDispatch.Dispatchable() {
        @Override
        public void run() {
            citySharingUpdatePending = false;
            boolean shareCurrentCity = Preferences.getInstance(getSupportActivity()).getBoolean("share_current_city", false);
            CitySharingService.setEnabled(getSupportActivity(), shareCurrentCity);
        }
    };
}
