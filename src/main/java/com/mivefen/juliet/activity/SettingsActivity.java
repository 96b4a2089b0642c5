/*
 * Hosts SettingsFragment as its delegate. The fragment asks the activity to launch intents, open
 * the Twitter page, like the Facebook page and log out. A FacebookManager created in onCreate
 * receives the lifecycle calls and activity results. Logout shows a progress dialog and does its
 * server work on a background thread. It then clears local login state on the UI thread and
 * returns a "quit" result.
 */
package com.mivefen.juliet.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietSettingsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FacebookFriend;
import com.mivefen.juliet.external.FacebookManager;
import com.mivefen.juliet.fragment.SettingsFragment;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Hosts the SettingsFragment. A logout or unpair ends with RESULT_OK and a "quit" extra.
 */
public class SettingsActivity extends BaseActivity implements JulietSettingsDelegate {
	private static final String TAG = "Settings";
	private static final String TWITTER_URL = "http://app.example/twitter";

	private SettingsFragment settingsFragment;
	private FacebookManager facebookManager;

	@Override
	public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);

		// On first creation the fragment is added with the intent's extras. After recreation the
		// restored fragment is looked up and its delegate set again.
		if (savedInstanceState == null) {
			settingsFragment = new SettingsFragment();
			// The extras carry SettingsFragment.ARCHIVE_SETTINGS.
			settingsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, settingsFragment).commit();
		} else {
			settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		settingsFragment.setDelegate(this);

		// Only the like callback does anything, and it just logs. The share and friends callbacks
		// are empty.
		facebookManager = new FacebookManager(this, new FacebookManager.FacebookCallback() {
			public void facebookShareComplete() {}
			public void facebookShareFailed() {}
			public void facebookLikeCompleted(String pageId, boolean liked) {
				Trace.d(TAG, "Page " + pageId + " liked " + liked);
			}
			public void facebookFriendsList(ArrayList<FacebookFriend> friends) {}
			public void facebookFriendsListError() {}
		});

		// Paints the content frame gray behind the fragment.
		findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(R.color.background_gray));
		getSupportActionBar().setTitle(R.string.settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		facebookManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		facebookManager.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// The dialog id is ignored. The text comes from the bundle's "message" when present and is
		// otherwise the default loading string.
		if (bundle != null && bundle.containsKey("message")) {
			return ProgressDialog.show(this, "", bundle.getString("message"));
		}
		return ProgressDialog.show(this, "", getResources().getString(R.string.dialog_default_loading));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result goes to both the fragment and the FacebookManager before the base class sees
		// it.
		settingsFragment.onActivityResult(requestCode, resultCode, data);
		facebookManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void settingsDidSelectIntent(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void settingsDidSelectSecureIntent(Intent intent, int requestCode) {
		customStartActivityForResult(intent, requestCode);
	}

	@Override
	public void settingsDidSelectFacebook() {
		// The Facebook like flow reports back through facebookLikeCompleted above.
		facebookManager.likePage();
	}

	@Override
	public void settingsDidSelectTwitter() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL)));
	}

	/**
	 * After confirmation, logs out in the background; local state is cleared whatever the server
	 * answers, and the timeline then returns to onboarding on the "quit" result.
	 */
	@Override
	public void settingsDidSelectLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.signout);
		builder.setMessage(R.string.timeline_logout_dialog_message);
		builder.setPositiveButton(R.string.signout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle b = new Bundle();
				b.putString("message", getResources().getString(R.string.signing_out));
				showDialog(0, b);

				GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
					@Override
					public void run() {
						Romeo romeo = Romeo.getInstance(SettingsActivity.this);
						// Push registration is removed before logout.
						romeo.removePushRegistrationIfNeeded();
						romeo.logout();

						// Dialog removal, service stop and finish must run on the UI thread, so
						// the rest is posted back there.
						GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
							@Override
							public void run() {
								// removeDialog rather than dismiss, so the next showDialog builds
								// a new dialog with its own message bundle.
								removeDialog(0);
								User.getInstance(SettingsActivity.this).setLoggedIn(false);
								stopService(new Intent(SettingsActivity.this, PollingService.class));
								Preferences prefs = Preferences.getInstance(SettingsActivity.this);
								// The "security" and "user_passcode" settings are cleared along
								// with the login flag.
								prefs.remove("security");
								prefs.remove("user_passcode");
								Core.getNotificationManager().clearAllNotifications(SettingsActivity.this);

								setResult(Activity.RESULT_OK, new Intent().putExtra("quit", true));
								finish();
							}
						});
					}
				});
			}
		});
		// A null listener means Cancel only closes the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
}
