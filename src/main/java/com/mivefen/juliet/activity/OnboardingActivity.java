/*
 * Runs the onboarding flow for a user who is not yet paired: an auto-paging welcome screen,
 * sign-in, sign-up with an optional profile photo, password reset, sending an invite with an
 * optional video, waiting for the invitee, and answering a received invitation. showScreenContent
 * swaps the single content layout and wires up that screen, while proceed() reads the shared User
 * state to pick the next screen, or hands off to TimelineActivity once the user is paired.
 * User-triggered server calls go through romeo on AsyncTasks, with progress dialog 0 shown until
 * onPostExecute removes it. Between startResume and onPause, a local broadcast receiver and a
 * 10-second PeriodicThread keep re-checking the user and re-running proceed(); PollingService also
 * runs for logged-in unpaired users.
 */
package com.mivefen.juliet.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietNotificationManager;
import com.mivefen.juliet.R;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.MailCheck;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FacebookManager;
import com.mivefen.juliet.view.CirclePageIndicator;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.validator.routines.EmailValidator;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

public class OnboardingActivity extends BaseActivity {
	/**
	 * Preference key under which loginValidEmailCheck stores the email of the last signed-in user;
	 * a mismatch on the next successful login triggers deletion of local user media.
	 */
	private static final String LAST_USED_EMAIL = "lastUsedEmail";
	private LocalBroadcastManager localBraodcastManager;

	private JulietBroadcastReceiver broadcastReceiver;
	private Romeo romeo;
	private static final String TAG = "OnboardingActivity";
	/**
	 * These point into whichever layout was inflated last; showSendInvite, showSignupContent and
	 * onActivityResult reassign them, so after a layout swap they may refer to views that are no
	 * longer on screen.
	 */
	private ImageView inviteVideo = null, signupPhoto = null;
	/**
	 * Bitmaps kept across layout swaps, so showSignupContent and showSendInvite can reuse them
	 * instead of rebuilding the circle images when their screen is inflated again; login, logout,
	 * cancelInvite and showTimeline reset them.
	 */
	private Bitmap signupPhotoBitmap = null, inviteVideoBitmap = null;
	/**
	 * Local path of the recorded invite video, or null for an invite without a video; passed to
	 * romeo.pair as its first argument.
	 */
	private String inviteVideoUrl = null;
	/**
	 * Mirror of the name and email fields, updated by TextWatchers, so text typed on signin or
	 * signup is restored when switching to the other. name stays null until the name field is
	 * first edited, which showSignupContent uses to choose the focused field.
	 */
	private String name, email;
	private User user;

	private Preferences preferences;
	private Intent pollingIntent = null;
	/**
	 * Path of the square profile photo written in onActivityResult; when non-null,
	 * signupPhotoCheck skips its no-photo prompt and signup_internal uploads the photo after
	 * registering.
	 */
	private String profilePhoto = null;
	/**
	 * Layout resource shown now, 0 before the first showScreenContent, so the first call always
	 * inflates. The menu, the analytics naming, the sign-out events and the welcome-paging
	 * callback all branch on it.
	 */
	private int currentScreenID = 0;
	/**
	 * Last dialog built by onCreateDialog; async callbacks only call removeDialog(0) while it is
	 * still showing.
	 */
	private Dialog currentDialog = null;
	private PeriodicThread periodicThread = null;
	OnboardingActivity context;
	/**
	 * When true, proceed() sends a logged-in user with pending invitations to the invite screen
	 * instead of the invitation screen; onCreate resets it to false.
	 */
	private boolean didWantToPairWithAnother = false;
	/**
	 * True from startResume until onPause; proceed() returns without doing anything while it is
	 * false, so network callbacks or broadcasts arriving in the background do not swap layouts or
	 * start activities.
	 */
	private boolean inActivity = false;
	/**
	 * Target file of the sign-up camera, set by takePhoto before launching it. While it is
	 * non-null, startResume opens signup instead of welcome for a logged-out user, so returning
	 * from the camera lands back on the form; onActivityResult reads the photo from this path.
	 */
	private String externalSignupPhotoPath = null;
	/**
	 * Last of welcome, signup or signin that was shown; the other layouts never change it.
	 * proceed() consults it so a logged-out user on signin or signup is not sent back to welcome.
	 */
	private int currentScreenContent = R.layout.signin;
	/**
	 * Lets showTimeline launch TimelineActivity and finish this activity at most once, since
	 * proceed() can be reached repeatedly from broadcasts and async results.
	 */
	private boolean timelineStarted = false;

	private ViewPager welcomePager = null;
	private WelcomePagerAdapter welcomePagerAdapter = null;
	/**
	 * Set on the first touch of the welcome pager and never cleared here, so once the user touches
	 * the pager, automatic paging does not resume for the life of this activity instance.
	 */
	private boolean _welcomeScreenInterruped = false;
	/**
	 * Index, 0 to 6, of the welcome page to show next; advanced and wrapped by the delayed
	 * callback in showNextWelcomePage.
	 */
	private int _currentWelcomePage = 0;
	/**
	 * Generation counter for the welcome paging chain. Each showNextWelcomePage captures a new
	 * value and onPause increments it, so a pending delayed callback holding a stale value does
	 * nothing.
	 */
	private int _welcomePagingRun = 0;
	/**
	 * Output file given to the video recorder; onActivityResult copies from it when the result
	 * carries no data Intent.
	 */
	private String tempImagePath;

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them and passes any
	 * other code to the superclass.
	 */
	private static final int GET_PICTURE = 1;
	private static final int TAKE_VIDEO = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A ColorDrawable of 0 is a fully transparent color, so the layout background shows
		// through the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(0));
			actionBar.setIcon(R.drawable.actionbar_logo_white);
		}
		// Kept so anonymous listeners and tasks can reach the activity; inside them, plain this
		// refers to the anonymous object.
		this.context = this;
		romeo = Romeo.getInstance(getApplicationContext());

		localBraodcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		broadcastReceiver = new JulietBroadcastReceiver();

		// get ourself
		user = User.getInstance(getApplicationContext());
		preferences = Preferences.getInstance(getApplicationContext());

		didWantToPairWithAnother = false;
		// Logged-in users are routed here: paired ones go straight to TimelineActivity and this
		// activity finishes, while unpaired ones call romeo.authenticate() in the background, only
		// when JulietConfig.getSocketURL() is null, and then run proceed(). Logged-out users fall
		// through and get their screen from startResume.
		if (user.isLoggedIn()) {
			// not paired
			if (!user.isPaired()) {
				String socketURL = JulietConfig.getSocketURL();
				if (socketURL == null) {
					new AsyncTask<Void, Void, JulietResponse>() {
						@Override
						protected void onPostExecute(JulietResponse result) {
							super.onPostExecute(result);
							// Runs on the UI thread once authentication returns; if the activity
							// was paused in the meantime, proceed() does nothing because
							// inActivity is false.
							proceed();
						}

						@Override
						protected JulietResponse doInBackground(Void... params) {
							return romeo.authenticate();
						}
					}.execute();
				}
			} else {
				Intent intent = new Intent(this, TimelineActivity.class);
				customStartActivity(intent);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		if (currentScreenID == R.layout.signup) {
			inflater.inflate(R.menu.signup_menu, menu);
		} else if (currentScreenID == R.layout.signin) {
			inflater.inflate(R.menu.signin_menu, menu);
		} else if (currentScreenID == R.layout.invite) {
			inflater.inflate(R.menu.invite_menu, menu);
		} else if (currentScreenID == R.layout.waitforaccept) {
			inflater.inflate(R.menu.wait_menu, menu);
		} else if (currentScreenID == R.layout.invitation) {
			inflater.inflate(R.menu.invitation_menu, menu);
		} else if (currentScreenID == R.layout.password_reset) {
			inflater.inflate(R.menu.password_reset_menu, menu);
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		ProgressDialog dialog;
		if ((bundle != null) && bundle.containsKey("message")) {
			dialog = ProgressDialog.show(this, "", bundle.getString("message"));
		} else {
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.dialog_default_loading));
		}

		if ((bundle != null) && bundle.containsKey("cancelable")) {
			boolean cancelable = bundle.getBoolean("cancelable");
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(cancelable);
		}
		// Remembered so onPostExecute callbacks can test isShowing before removing it.
		currentDialog = dialog;
		return dialog;
	}

	@Override
	protected void startResume() {
		// Set first because proceed() below does nothing while it is false.
		inActivity = true;

		// Listens for the local user-update action; onPause unregisters it, so the receiver is
		// active only between startResume and onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivefen.juliet.user_updates");
		localBraodcastManager.registerReceiver(broadcastReceiver, filter);

		if (!user.isLoggedIn()) {
			analyticsStartFinishScreen(true);
			preferences.getString("lastActiveUserID", null);
			int screenContent;
			// Logged-out users see signup when returning from the sign-up camera, because
			// externalSignupPhotoPath is set, and welcome otherwise.
			if (externalSignupPhotoPath != null) {
				screenContent = R.layout.signup;
			} else {
				screenContent = R.layout.welcome;
			}
			showScreenContent(screenContent);
			// When welcome was already the current layout, showScreenContent does not rebuild it,
			// so paging stopped by onPause is restarted here; if it did rebuild, this call starts
			// a newer chain that supersedes the one showWelcomeContent began.
			if ((currentScreenID == R.layout.welcome) && !_welcomeScreenInterruped) {
				showNextWelcomePage();
			}
		} else {
			// For a logged-in user the screen comes from proceed(); the timer is started
			// afterwards so it uses the layout proceed() selected.
			proceed();
			analyticsStartFinishScreen(true);
		}

		// One polling thread per resume; onPause stops it and clears the field, so a new one is
		// created on the next resume.
		if (periodicThread == null) {
			periodicThread = new PeriodicThread();
			periodicThread.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		inActivity = false;

		// Mirrors the registration made in startResume.
		localBraodcastManager.unregisterReceiver(broadcastReceiver);

		if (periodicThread != null) {
			// interrupt() breaks the thread out of its 10-second sleep, which ends its loop;
			// requestStop() sets the flag checked after each sleep as a second way out.
			periodicThread.interrupt();
			periodicThread.requestStop();
			periodicThread = null;
		}
		// stop the automatic welcome paging; startResume starts it again
		_welcomePagingRun++;
		hideKeyboard();
		analyticsStartFinishScreen(false);
 	}
	
	public void hideKeyboard() {  
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	    // Hide the soft keyboard
	    View view = getCurrentFocus();
	    if (view != null) {
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}   

	/**
	 * Routes to a screen from the User state, in this order: paired users stop polling and go to
	 * the timeline; logged-in users with pending invitations see the invitation, or the invite
	 * screen if didWantToPairWithAnother; logged-in users with a lastInvite wait for acceptance;
	 * other logged-in users see the invite screen; logged-out users return to welcome unless they
	 * are on signin or signup. Example: logged in, empty invite pool and lastInvite set gives
	 * waitforaccept.
	 */
	final void proceed() {
		if (inActivity) {
			if (user.isLoggedIn()) {
				// Push setup is repeated on each proceed() for a logged-in user, before the paired
				// check, so it is also done right before handing off to the timeline.
				JulietNotificationManager.setupPushNotifications(this);
			}

			// Re-reads the User instance so the branches below see the state left by the latest
			// login, logout or server update.
			user = User.getInstance(context);
			if (user.isPaired()) {
				//NO LONGER NEED TO POLL
				if (pollingIntent != null) {
					stopService(pollingIntent);
					pollingIntent = null;
				}
				showTimeline();
			} else {

				if(user.isLoggedIn()) {
					//NEED TO POLL WHILE ON THIS Activity
					if (pollingIntent == null) {
						// One Intent is reused so stopService can later target the same service;
						// startService on a running service delivers another start request instead
						// of creating a second instance.
						pollingIntent = new Intent(getApplicationContext(), PollingService.class);
					}
					startService(pollingIntent);
				}


				// Only the first pooled invitation is shown; showInvitation reads
				// getInvitePool().get(0), which this size check keeps non-empty.
				if (user.isLoggedIn() && (user.getInvitePool() != null) && (user.getInvitePool().size() > 0)) {
					if (didWantToPairWithAnother) {
						showScreenContent(R.layout.invite);
					} else {
						showScreenContent(R.layout.invitation);
					}
				} else if (user.isLoggedIn() && (user.lastInvite != null)) {
					showScreenContent(R.layout.waitforaccept);
				} else {
					if (user.isLoggedIn()) {
						showScreenContent(R.layout.invite);
					} else {
						// if they were trying to login go back there.
						if ((currentScreenContent != R.layout.signin) && (currentScreenContent != R.layout.signup)) {
							showScreenContent(R.layout.welcome);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		boolean result = false;

		switch (itemID) {

		case android.R.id.home:
			// The up arrow returns to welcome whichever screen it is pressed on.
			showScreenContent(R.layout.welcome);
			result = true;
			break;

		case R.id.signup_item:
			showScreenContent(R.layout.signup);
			result = true;
			break;

		case R.id.signin_item:
			showScreenContent(R.layout.signin);
			result = true;
			break;

		// The entered values go to signup(), which validates name, password and email in that
		// order before any network call.
		case R.id.signup_next_item:
			EditText nameText = (EditText) findViewById(R.id.nameEdit);
			EditText emailText = (EditText) findViewById(R.id.emailEdit);
			EditText passwordText = (EditText) findViewById(R.id.passwordEdit);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(null, 0);
			if ((nameText != null) && (emailText != null) && (passwordText != null)) {
				signup(nameText.getText().toString(), emailText.getText().toString(), passwordText.getText().toString());
			}
			result = true;
			break;

		case R.id.signin_next_item:
			emailText = (EditText) findViewById(R.id.emailEdit);
			passwordText = (EditText) findViewById(R.id.passwordEdit);
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			// login() decides between the email-correction prompt, the missing-password error and
			// the actual request.
			login(emailText.getText().toString(), passwordText.getText().toString());
			result = true;
			break;

		case R.id.invite_next_item:
			emailText = (EditText) findViewById(R.id.emailEdit);
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
			if (emailText != null) {
				// The address is trimmed before validation; inviteVideoUrl may be null, which
				// sends the invite without a video.
				invite(emailText.getText().toString().trim(), inviteVideoUrl);
			}
			result = true;
			break;

		case R.id.signout_item:
			// logout() runs asynchronously and only switches to signin in its onPostExecute, so
			// currentScreenID below still names the screen the user signed out from.
			logout();
			result = true;
			if (currentScreenID == R.layout.invite) {
				Analytics.logEvent("ONBOARDING_INVITE_SIGNOUT");
			} else if (currentScreenID == R.layout.waitforaccept) {
				Analytics.logEvent("ONBOARDING_WAIT_SIGNOUT");
			} else if (currentScreenID == R.layout.invitation) {
				Analytics.logEvent("ONBOARDING_COUPLEUP_SIGNOUT");
			}
			break;

		default:
			break;

		}
		return result;
	}

	/**
	 * Only inflates when the layout differs, and the order matters: the finish event is logged
	 * while currentScreenID still holds the old layout, the screen's setup method runs after
	 * setContentView because it looks up views in the new layout, and currentScreenID is updated
	 * before the start event so that event names the new screen. The menu is invalidated and the
	 * keyboard hidden even when the layout is unchanged.
	 */
	private void showScreenContent(int layoutResID) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(null, 0);

		if (currentScreenID != layoutResID) {

			analyticsStartFinishScreen(false);

			setContentView(layoutResID);

			switch (layoutResID) {
			case R.layout.welcome:
				// Only these three layouts update currentScreenContent, which proceed() uses to
				// keep logged-out users on signin or signup.
				currentScreenContent = layoutResID;
				showWelcomeContent();
				break;

			case R.layout.signup:
				currentScreenContent = layoutResID;
				showSignupContent();
				break;

			case R.layout.signin:
				currentScreenContent = layoutResID;
				showSigninContent();
				break;

			case R.layout.invite:
				showSendInvite();
				break;

			case R.layout.waitforaccept:
				showWaitForAccept();
				break;

			case R.layout.invitation:
				showInvitation();
				break;
			
			case R.layout.password_reset:
				showPasswordRecovery();
				Analytics.logEvent("ONBOARDING_SIGNIN_FORGOT_PASSWORD");
				break;

			default:
				break;
			}
			// Set after the setup method, so during showWelcomeContent the field still holds the
			// previous layout; the paging callback reads it only 4000 ms later, by which time it
			// is welcome.
			currentScreenID = layoutResID;

			analyticsStartFinishScreen(true);
		}
		supportInvalidateOptionsMenu();
		// Applied after the screen's setup, so every screen leaves the window's soft input mode at
		// always hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Derives a pair of analytics names from currentScreenID: start begins a timed event, and
	 * finish ends that same timed event and logs a separate finish event. Example: leaving signin
	 * ends "ONBOARDING_SIGNIN_START" and logs "ONBOARDING_SIGNIN_FINISH". Welcome, password reset
	 * and unmapped layouts have no names, so nothing is logged for them.
	 */
	private void analyticsStartFinishScreen(boolean start) {
		String startAction = null, endAction = null;
		if (currentScreenID == R.layout.signup) {
			startAction = "ONBOARDING_SIGNUP_START";
			endAction = "ONBOARDING_SIGNUP_FINISH";
		} else if (currentScreenID == R.layout.signin) {
			startAction = "ONBOARDING_SIGNIN_START";
			endAction = "ONBOARDING_SIGNIN_FINISH";
		} else if (currentScreenID == R.layout.invite) {
			startAction = "ONBOARDING_INVITE_START";
			endAction = "ONBOARDING_INVITE_FINISH";
		} else if (currentScreenID == R.layout.waitforaccept) {
			startAction = "ONBOARDING_WAIT_START";
			endAction = "ONBOARDING_WAIT_FINISH";
		} else if (currentScreenID == R.layout.invitation) {
			startAction = "ONBOARDING_COUPLEUP_START";
			endAction = "ONBOARDING_COUPLEUP_FINISH";
		}

		// endAction is set whenever startAction is, so the second condition only guards against an
		// unmapped layout.
		if ((start) && (startAction != null)) {
			Analytics.startTimedEvent(startAction);
		} else if ((startAction != null) && (endAction != null)) {
			Analytics.endTimedEvent(startAction);
			Analytics.logEvent(endAction);
		}
	}
	
	/**
	 * Up navigation is turned off on this screen; the confirmation dialog after a successful reset
	 * is what leads back to signin.
	 */
	private void showPasswordRecovery() {
		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(R.string.password_reset_title);

		ImageView onboardBackground = (ImageView) findViewById(R.id.onboardBackground);
		// Darkens the background image with a translucent black filter; every screen except
		// welcome uses this same value.
		ColorFilter filter = new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.DARKEN);
		onboardBackground.setColorFilter(filter);

		// Pre-fills the field with the stored lastActiveUserID value when one exists.
		String lastActiveUserID = preferences.getString("lastActiveUserID", null);
		final EditText emailEdit = (EditText) findViewById(R.id.emailEdit);
		if (lastActiveUserID != null) {
			emailEdit.setText(lastActiveUserID);
		}
		
		Button resetButton = (Button) findViewById(R.id.resetButton);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = emailEdit.getText().toString();
				// Nothing is sent unless the text is non-empty and passes EmailValidator;
				// otherwise only the invalid-email error is shown.
				if ((email != null) && (email.length() != 0) && (EmailValidator.getInstance().isValid(email))) {
					Bundle dialogBundle = new Bundle();
					dialogBundle.putString("message", getResources().getString(R.string.password_reset_dialog_resetting));
					OnboardingActivity.this.showDialog(0, dialogBundle);

					new AsyncTask<Void, Void, JulietResponse>() {
						@Override
						protected void onPostExecute(JulietResponse result) {
							super.onPostExecute(result);
							// hide the dialog
							if ((currentDialog != null) && (currentDialog.isShowing())) {
								if ((currentDialog != null) && (currentDialog.isShowing())) {
									removeDialog(0);
								}
							}
							// Success shows a confirmation that cannot be dismissed by touching
							// outside and whose OK goes to signin. Any failure is reported as an
							// email-not-found error, whatever the response's own message is.
							if (result.didSucceed()) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);

								AlertDialog.Builder builder = new AlertDialog.Builder(OnboardingActivity.this);
								builder.setTitle(R.string.password_reset_confirmation_title);
								builder.setMessage(R.string.password_reset_confirmation_message);
								builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showScreenContent(R.layout.signin);
									}
								});
								AlertDialog dialog = builder.create();
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();

								Analytics.logEvent("ONBOARDING_SIGNIN_FORGOT_PASSWORD_SENT");
							} else {
								showError(context, getResources().getString(R.string.password_reset_reset_failed), getResources().getString(R.string.password_reset_email_not_found));
							}
						}

						@Override
						protected JulietResponse doInBackground(Void... params) {
							return romeo.resetPassword(email);
						}
					}.execute();
				} else {
					showError(context, getResources().getString(R.string.signup_invalid_email), getResources().getString(R.string.signup_invalid_email_msg));
				}
			}
		});
		
		emailEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field is focused and the keyboard forced up so the address can be typed right away.
		imm.showSoftInput(emailEdit, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Sets up the invite screen: title and darkened background, sending through the keyboard
	 * action, and the circular video button, whose look depends on whether a video was recorded.
	 */
	private void showSendInvite() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(null, 0);

		ImageView onboardBackground = (ImageView) findViewById(R.id.onboardBackground);
		ColorFilter filter = new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.DARKEN);
		onboardBackground.setColorFilter(filter);

		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(R.string.invite_title);

		final EditText emailEdit = (EditText) findViewById(R.id.emailEdit);
		emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Any of the four common submit actions sends the invite; returning false lets the
				// editor apply its default handling too.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEND)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					if (view != null) {
						invite(view.getText().toString().trim(), inviteVideoUrl);
					}
				}
				return false;
			}
		});

		inviteVideo = (ImageView) findViewById(R.id.inviteVideo);
		// Restores the video path from the User, where onActivityResult and invite_internal store
		// it, so a recorded video survives rebuilding this screen. Three cases follow: a cached
		// circle bitmap, a path whose thumbnail is built in the background, or no video at all.
		inviteVideoUrl = user.lastInviteLocalVideo;
		if (inviteVideoBitmap != null) {
			inviteVideo.setBackgroundDrawable(new BitmapDrawable(getResources(), inviteVideoBitmap));
			inviteVideo.setImageResource(R.drawable.onboard_video_play);

		} else if (inviteVideoUrl != null) {

			// The view and path travel as task params and are kept in the task's own fields for
			// onPostExecute.
			new AsyncTask<Object, Void, Bitmap>() {
				private ImageView imageView = null;
				private String imageUrl = null;

				@Override
				protected Bitmap doInBackground(Object... params) {
					this.imageView = (ImageView) params[0];
					this.imageUrl = (String) params[1];

					Bitmap modifiedBitmap = null;
					if (imageUrl != null) {
						Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(imageUrl, MediaStore.Images.Thumbnails.MINI_KIND);
						if (bitmap != null) {
							// The circle diameter is 150 dp converted to pixels; at density 2.0 it
							// is 300 px.
							int size = (int) (150 * getResources().getDisplayMetrics().density);
							modifiedBitmap = JulietUtilities.getLargestCircleBitmap(bitmap, size);
						}
					}
					return modifiedBitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if (result != null) {
						imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
						imageView.setImageResource(R.drawable.onboard_video_play);
					} else {
						imageView.setBackgroundResource(R.drawable.onboard_photo_bg);
						imageView.setImageResource(R.drawable.onboard_video);
					}
					// Replaces the click listener set further down, which is already in place when
					// this runs; both offer play or re-record, and this one plays the path
					// captured by the task.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final CharSequence[] items = { getResources().getString(R.string.invite_play_video), getResources().getString(R.string.invite_rerecord_video) };

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.invite_video_title);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if (item == 0) {
										Intent intent = new Intent(context, VideoActivity.class).putExtra("url", imageUrl);
										customStartActivity(intent);
									} else if (item == 1) {
										takeInviteVideo();
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
			}.execute(inviteVideo, inviteVideoUrl);

		} else {
			inviteVideo.setBackgroundResource(R.drawable.onboard_photo_bg);
			inviteVideo.setImageResource(R.drawable.onboard_video);
			inviteVideo.setScaleType(ImageView.ScaleType.CENTER);
		}

		// Set immediately so the button works before any thumbnail task finishes: with a video it
		// offers play or re-record, and without one it opens the recorder.
		inviteVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if there is a recorded video, show the context dialog
				if (inviteVideoUrl != null) {
					final CharSequence[] items = { getResources().getString(R.string.invite_play_video), getResources().getString(R.string.invite_rerecord_video) };

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.invite_video_title);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								Intent intent = new Intent(context, VideoActivity.class).putExtra("url", inviteVideoUrl);
								customStartActivity(intent);
							} else if (item == 1) {
								takeInviteVideo();
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// if not launch the camera
					takeInviteVideo();
				}
			}
		});

		emailEdit.requestFocus();
		InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm2.showSoftInput(emailEdit, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Launches the system video recorder for the invite video; the result comes back in
	 * onActivityResult under TAKE_VIDEO.
	 */
	private void takeInviteVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 8388608L); // max 8MB
		// 0 asks the recorder for low quality, in line with the size limit above.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        // A fixed name in the app's external files directory, overwritten by each recording;
        // onActivityResult copies it to a unique file.
        tempImagePath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "tempVideo";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempImagePath)));

		// start the camera activity
		startActivityForResult(intent, TAKE_VIDEO);
	}

	/**
	 * Shows the first pending invitation: the inviter's name, their video if any, and accept and
	 * decline buttons. The inviter's video is cached at <external files>/<userID>.mp4, with a PNG
	 * thumbnail at the same path plus "thumb"; showTimeline deletes the .mp4 for the partner once
	 * paired.
	 */
	private void showInvitation() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(null, 0);

		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(R.string.invitation_title);

		ImageView onboardBackground = (ImageView) findViewById(R.id.onboardBackground);
		ColorFilter filter = new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.DARKEN);
		onboardBackground.setColorFilter(filter);

		// proceed() only routes here when the pool is non-empty, so index 0 exists.
		final User invitation = user.getInvitePool().get(0);

		org.holoeverywhere.widget.TextView inviteName = (org.holoeverywhere.widget.TextView) findViewById(R.id.inviteName);
		if (invitation != null) {
			// The inviter's name is wrapped in bold tags and rendered through Html.fromHtml
			// together with their userID.
			inviteName.setText(Html.fromHtml(getResources().getString(R.string.invitation_description, "<b>" + invitation.name + "</b>", invitation.userID)));
		}

		final org.holoeverywhere.widget.TextView infoText = (org.holoeverywhere.widget.TextView) findViewById(R.id.infoText);
		final ImageView photoView = (ImageView) findViewById(R.id.invitationPhoto);
		if (invitation.invitationVideo != null) {
			File folder = getExternalFilesDir(null);
			final String localPath = folder.getAbsolutePath() + File.separator + invitation.userID + ".mp4";
			File localFile = new File(localPath);
			if (localFile.exists()) {
				// Cached case: the background step only hands over the view, and the thumbnail is
				// decoded on the UI thread in onPostExecute.
				new AsyncTask<Object, Void, Void>() {
					private ImageView imageView = null;

					@Override
					protected Void doInBackground(Object... params) {
						imageView = (ImageView) params[0];
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						Bitmap bitmap = JulietUtilities.getBitmapFromFile(localPath + "thumb", 300);
						if (bitmap != null) {
							int size = (int) (150 * getResources().getDisplayMetrics().density);
							bitmap = JulietUtilities.getLargestCircleBitmap(bitmap, size);
							imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
						} else {
							imageView.setBackgroundResource(R.drawable.onboard_photo_bg);
						}
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(context, VideoActivity.class).putExtra("url", localPath);
								customStartActivity(intent);
								Analytics.logEvent("ONBOARDING_COUPLEUP_VIDEO");
							};
						});
					}
				}.execute(photoView);
			} else {
				// Download case: fetches the video into the cache path on a background thread,
				// then writes its thumbnail file so the cached case applies next time.
				new AsyncTask<Object, Void, String>() {
					private ImageView imageView = null;

					@Override
					protected String doInBackground(Object... params) {
						imageView = (ImageView) params[0];
						String path = (String) params[1];
						InputStream is = null;
						FileOutputStream outputStream = null;
						try {

							is = (InputStream) new URL(invitation.invitationVideo).getContent();

							File localFile = new File(path);
							outputStream = new FileOutputStream(localFile);

							byte[] buffer = new byte[1024];
							int fileSize = 0;
							int length;
							// Copies 1024-byte chunks; once more than 20480 bytes have been
							// written, it flushes after every chunk.
							while ((length = is.read(buffer)) > 0) {
								fileSize += length;

								outputStream.write(buffer, 0, length);
								if (fileSize > 20480) {
									outputStream.flush();
								}
							}
							outputStream.close();
							is.close();

							// keep a thumbnail next to the video so it can be shown without decoding it again
							Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
							if (bitmap != null) {
								// PNG is lossless, so the quality argument of 100 does not change
								// the output.
								FileOutputStream thumbStream = new FileOutputStream(path + "thumb");
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbStream);
								thumbStream.close();
							}

							return localFile.getAbsolutePath();
						} catch (Exception e) {
							e.printStackTrace();
							closeQuietly(outputStream);
							new File(path).delete();
						} finally {
							closeQuietly(is);
							closeQuietly(outputStream);
						}
						return null;
					};

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);

						if (result != null) {
							// Decoding the thumbnail file can fail even when the download worked;
							// the plain photo background is used then, and playback is still
							// wired.
							Bitmap bitmap = JulietUtilities.getBitmapFromFile(result + "thumb", 300);
							if (bitmap != null) {
								int size = (int) (150 * getResources().getDisplayMetrics().density);
								bitmap = JulietUtilities.getLargestCircleBitmap(bitmap, size);
								imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
							} else {
								imageView.setBackgroundResource(R.drawable.onboard_photo_bg);
							}

							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, VideoActivity.class).putExtra("url", localPath);
									customStartActivity(intent);
									Analytics.logEvent("ONBOARDING_COUPLEUP_VIDEO");
								}
							});
						} else {
							// No video could be fetched: the info text asks the user to wait and a
							// fallback image is shown.
							infoText.setText(R.string.invitation_wait_for_couple_to_send);
							infoText.setVisibility(View.VISIBLE);
							imageView.setImageResource(R.drawable.onboard_video_placeholder);
						}
					};
				}.execute(photoView, localPath);
			}
			// Runs right after the task starts and before its onPostExecute, so this state shows
			// until the task replaces it.
			photoView.setBackgroundResource(R.drawable.onboard_photo_bg);
			infoText.setVisibility(View.GONE);
		} else {
			photoView.setBackgroundResource(R.drawable.onboard_photo_bg);
			photoView.setImageResource(R.drawable.onboard_video);
			infoText.setVisibility(View.GONE);
		}

		Button accept = (Button) findViewById(R.id.acceptButton);

		// Accepting pairs with the inviter's userID and no video; on success proceed() re-reads
		// the User to pick the next screen, and on failure the server's message is shown.
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (invitation != null) {
					Bundle dialogBundle = new Bundle();
					dialogBundle.putString("message", getResources().getString(R.string.invitation_dialog_accepting));
					OnboardingActivity.this.showDialog(0, dialogBundle);

					new AsyncTask<Void, Void, JulietResponse>() {

						@Override
						protected void onPostExecute(JulietResponse result) {
							super.onPostExecute(result);
							// hide the dialog
							if ((currentDialog != null) && (currentDialog.isShowing())) {
								if ((currentDialog != null) && (currentDialog.isShowing())) {
									removeDialog(0);
								}
							}

							// success lets go
							if (result.didSucceed()) {
								proceed();
								Analytics.logEvent("ONBOARDING_COUPLEUP_ACCEPT");
							} else {
								showError(context, getResources().getString(R.string.invitation_accept_failed), result.getErrorMessage());
							}
						}

						@Override
						protected JulietResponse doInBackground(Void... params) {
							return romeo.pair(null, invitation.userID);
						}
					}.execute();

				}
			}
		});

		Button decline = (Button) findViewById(R.id.declineButton);

		// Declining calls ignorePair for this inviter; on success proceed() picks the next screen
		// from the refreshed User state.
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (invitation != null) {
					Bundle dialogBundle = new Bundle();
					dialogBundle.putString("message", getResources().getString(R.string.invitation_dialog_ignoring));
					OnboardingActivity.this.showDialog(0, dialogBundle);

					new AsyncTask<Void, Void, JulietResponse>() {

						@Override
						protected void onPostExecute(JulietResponse result) {
							super.onPostExecute(result);

							// hide the dialog
							if ((currentDialog != null) && (currentDialog.isShowing())) {
								removeDialog(0);
							}

							// success lets go
							if (result.didSucceed()) {
								proceed();
								Analytics.logEvent("ONBOARDING_COUPLEUP_DECLINE");
							} else {
								showError(context, getResources().getString(R.string.invitation_ignore_failed), result.getErrorMessage());
							}
						}

						@Override
						protected JulietResponse doInBackground(Void... params) {
							return romeo.ignorePair(invitation.userID);
						}
					}.execute();

				}
			}
		});

	}

	/**
	 * Shows the pending sent invite: its address, the invite video, an SMS share button and a
	 * cancel button.
	 */
	private void showWaitForAccept() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(null, 0);

		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(R.string.wait_for_partner_title);

		ImageView onboardBackground = (ImageView) findViewById(R.id.onboardBackground);
		ColorFilter filter = new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.DARKEN);
		onboardBackground.setColorFilter(filter);

		Button sms = (Button) findViewById(R.id.smsButton);

		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"));
				sendIntent.putExtra("sms_body", getResources().getString(R.string.wait_for_partner_sms_body));

				// Checks that some app handles an sms: view before starting it, because
				// startActivity would throw if none does; otherwise an explanatory dialog is
				// shown.
				ComponentName activityName = sendIntent.resolveActivity(getPackageManager());
				if (activityName != null) {
					startActivity(sendIntent);
					Analytics.logEvent("ONBOARDING_WAIT_SMS");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(OnboardingActivity.this);
					builder.setTitle(R.string.sms);
					builder.setMessage(R.string.wait_for_partner_sms_unavailable);
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});

		Button cancel = (Button) findViewById(R.id.cancelButton);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancelInvite clears the stored invite video on success and lets proceed() choose
				// the next screen.
				cancelInvite();
				Analytics.logEvent("ONBOARDING_WAIT_CANCEL");
			}
		});

		final String lastInvite = user.lastInvite;

		org.holoeverywhere.widget.TextView inviteInfo = (org.holoeverywhere.widget.TextView) findViewById(R.id.inviteInfo);
		inviteInfo.setText(Html.fromHtml(getResources().getString(R.string.wait_for_partner_description, "<b>" + lastInvite + "</b>")));

		final ImageView inviteVideo = (ImageView) findViewById(R.id.inviteVideo);

		final String lastInviteLocalVideo = user.lastInviteLocalVideo;
		final String lastInviteVideo = user.lastInviteVideo;

		// Three cases: a local copy known from the User gets its thumbnail built right here on the
		// UI thread; only a remote URL triggers a download into a new UUID-named .mp4; neither
		// shows the plain video icon.
		if (lastInviteLocalVideo == null) {
			if (lastInviteVideo != null) {
				new AsyncTask<Void, Void, Bitmap>() {
					private String localVideoPath = null;

					@Override
					protected Bitmap doInBackground(Void... param) {
						InputStream is = null;
						FileOutputStream outputStream = null;
						try {

							is = (InputStream) new URL(lastInviteVideo).getContent();
							File filesDir = context.getExternalFilesDir(null);
							String uuid = UUID.randomUUID().toString();

							final File localFile = new File(filesDir.getAbsolutePath() + File.separator + uuid + ".mp4");
							outputStream = new FileOutputStream(localFile);

							byte[] buffer = new byte[1024];
							int fileSize = 0;
							int length;
							while ((length = is.read(buffer)) > 0) {
								fileSize += length;

								outputStream.write(buffer, 0, length);
								if (fileSize > 20480) {
									outputStream.flush();
								}
							}
							outputStream.close();
							is.close();
							// Recorded before the thumbnail step, so the downloaded path is kept
							// even if making the thumbnail throws.
							localVideoPath = localFile.getAbsolutePath();

							Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
							int size = (int) (200 * getResources().getDisplayMetrics().density);
							Bitmap modifiedBitmap = JulietUtilities.getLargestCircleBitmap(bitmap, size);

							return modifiedBitmap;
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						} finally {
							closeQuietly(is);
							closeQuietly(outputStream);
						}
					};

					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						if (localVideoPath != null) {
							// Stored on the User so the next showing finds the local copy and
							// skips the download.
							user.lastInviteLocalVideo = localVideoPath;
							inviteVideo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, VideoActivity.class).putExtra("url", localVideoPath);
									customStartActivity(intent);
									Analytics.logEvent("ONBOARDING_WAIT_VIDEO");
								}
							});
						}
						if (result != null) {
							inviteVideo.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
						} else {
							inviteVideo.setBackgroundResource(R.drawable.onboard_photo_bg);
							inviteVideo.setImageResource(R.drawable.onboard_video);
						}
					}
				}.execute();

			} else {
				inviteVideo.setBackgroundResource(R.drawable.onboard_photo_bg);
				inviteVideo.setImageResource(R.drawable.onboard_video);
			}
		} else {
			// The circle diameter is 200 dp in pixels, larger than the 150 dp used on the invite
			// screen.
			int size = (int) (200 * getResources().getDisplayMetrics().density);
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(lastInviteLocalVideo, MediaStore.Images.Thumbnails.MINI_KIND);
			bitmap = JulietUtilities.getLargestCircleBitmap(bitmap, size);
			if (bitmap != null) {
				inviteVideo.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}

			inviteVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VideoActivity.class).putExtra("url", lastInviteLocalVideo);
					customStartActivity(intent);
					Analytics.logEvent("ONBOARDING_WAIT_VIDEO");
				}
			});
		}
	}

	/**
	 * Builds the welcome screen: action bar hidden, three stacked background images cross-faded by
	 * OnboardingBackgroundListener as the seven-page pager scrolls, privacy, signin and signup
	 * links, and then automatic paging.
	 */
	private void showWelcomeContent() {
		getSupportActionBar().hide();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(null, 0);
		// Welcome uses a lighter darkening filter than the other screens, with an alpha byte of
		// 0x58 instead of 0xB0.
		ColorFilter filter = new PorterDuffColorFilter(0x58000000, PorterDuff.Mode.DARKEN);
		ImageView onboardBackground1 = (ImageView) findViewById(R.id.onboardBackground1);
		ImageView onboardBackground2 = (ImageView) findViewById(R.id.onboardBackground2);
		ImageView onboardBackground3 = (ImageView) findViewById(R.id.onboardBackground3);
		onboardBackground1.setColorFilter(filter);
		onboardBackground2.setColorFilter(filter);
		onboardBackground3.setColorFilter(filter);
		// set up viewpager
		welcomePager = (ViewPager) findViewById(R.id.welcomePager);
		welcomePagerAdapter = new WelcomePagerAdapter();
		welcomePager.setAdapter(welcomePagerAdapter);
		CirclePageIndicator welcomePagerIndicator = (CirclePageIndicator) findViewById(R.id.welcomePagerIndicator);
		welcomePagerIndicator.setViewPager(welcomePager);
		// The background listener is registered through the indicator that was attached to the
		// pager just above.
		welcomePagerIndicator.setOnPageChangeListener(new OnboardingBackgroundListener(onboardBackground1, onboardBackground2, onboardBackground3));
		// check if used touched it
		welcomePager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the pager so swiping still works; the flag
				// only stops automatic paging.
				_welcomeScreenInterruped = true;
				return false;
			}
		});

		org.holoeverywhere.widget.TextView privacy = (org.holoeverywhere.widget.TextView) findViewById(R.id.privacy);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnboardingActivity.this, WebActivity.class);
				intent.putExtra("intent.extra.URL", "http://app.example/privacy_app");
				intent.putExtra("intent.extra.TITLE", getResources().getString(R.string.settings_privacy));
				customStartActivityForResult(intent, -1);
			}
		});

		Button signinButton = (Button) findViewById(R.id.signin_button);
		signinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreenContent(R.layout.signin);
			}
		});

		Button signupButton = (Button) findViewById(R.id.signup_button);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreenContent(R.layout.signup);
			}
		});

		// start changing the pages
		showNextWelcomePage();
	}

	/**
	 * Reschedules itself: every 4000 ms it moves one page and wraps with the page count, so with 7
	 * pages it goes 5, 6, 0, 1. The chain ends once the pager has been touched, because
	 * _welcomeScreenInterruped is only ever set to true, or on a pause, on leaving the welcome
	 * screen or on a newer call.
	 */
	private void showNextWelcomePage() {
		// a newer call, a pause or leaving the welcome screen ends this chain
		final int run = ++_welcomePagingRun;

		// display the next page
		welcomePager.setCurrentItem(_currentWelcomePage, true);

		// keep paging until the user touches the pager
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				if (!_welcomeScreenInterruped && (run == _welcomePagingRun) && (currentScreenID == R.layout.welcome)) {
					_currentWelcomePage += 1;
					_currentWelcomePage = _currentWelcomePage % welcomePagerAdapter.getCount();
					showNextWelcomePage();
				}
			}
		}, 4000);
	}

	/**
	 * Sign-in screen; the up arrow is enabled and leads back to welcome through
	 * onOptionsItemSelected.
	 */
	private void showSigninContent() {
		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.signin);

		ImageView onboardBackground = (ImageView) findViewById(R.id.onboardBackground);
		ColorFilter filter = new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.DARKEN);
		onboardBackground.setColorFilter(filter);
		user = User.getInstance(context);
		String lastActiveUserID = preferences.getString("lastActiveUserID", null);

		final EditText emailText = (EditText) findViewById(R.id.emailEdit);
		final EditText passwordText = (EditText) findViewById(R.id.passwordEdit);

		passwordText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Fires once per Enter press, on key up only and not for auto-repeated events;
				// returning false lets the field process the key as well.
				if (event.getAction() == KeyEvent.ACTION_UP 
						&& keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
					login(emailText.getText().toString(), passwordText.getText().toString());
				}
				return false;
			}
		});

		// The stored lastActiveUserID takes precedence over an address typed earlier in this
		// session.
		if (lastActiveUserID != null) {
			emailText.setText(lastActiveUserID);
		} else if (email != null) {
			emailText.setText(email);
		}
		// Keeps the email field mirrored so switching to signup carries the address over.
		emailText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				email = s.toString();

			}
		});

		org.holoeverywhere.widget.TextView recoverPassword = (org.holoeverywhere.widget.TextView) findViewById(R.id.recoverPassword);
		recoverPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreenContent(R.layout.password_reset);
			}
		});

		// Focus goes to the password field when the email is already filled in.
		EditText text = TextUtils.isEmpty(emailText.getText().toString()) ? emailText : passwordText;
		text.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Sign-up screen: restores name, email and photo from the fields, mirrors edits back to them,
	 * and wires the photo button to the camera.
	 */
	private void showSignupContent() {
		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.signup);

		ImageView onboardBackground = (ImageView) findViewById(R.id.onboardBackground);
		ColorFilter filter = new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.DARKEN);
		onboardBackground.setColorFilter(filter);

		final EditText nameText = (EditText) findViewById(R.id.nameEdit);
		final EditText emailText = (EditText) findViewById(R.id.emailEdit);
		final EditText passwordText = (EditText) findViewById(R.id.passwordEdit);

		if (name != null) {
			nameText.setText(name);
		}

		if (email != null) {
			emailText.setText(email);
		}

		passwordText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the password field submits the form, the same as the menu's next item.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0) {
					signup(nameText.getText().toString(), emailText.getText().toString(), passwordText.getText().toString());
				}
				return false;
			}
		});

		nameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				name = s.toString();

			}
		});

		emailText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				email = s.toString();

			}
		});

		// Reuses the circle bitmap from a photo taken earlier, since the layout is inflated fresh
		// each time.
		signupPhoto = (ImageView) findViewById(R.id.signupPhoto);
		if (signupPhotoBitmap != null) {
			signupPhoto.setImageBitmap(signupPhotoBitmap);
		}

		signupPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		// Focuses the first field that is still null. name and email are null only until first
		// edited, so a cleared field holds "" and is skipped. Example: name typed and email
		// untouched gives the email field.
		EditText text = (name == null) ? nameText : ((email == null) ? emailText : passwordText);
		text.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Launches the app's own CameraActivity on the front camera, passing the output path as a
	 * String extra. Setting externalSignupPhotoPath before the launch makes startResume reopen
	 * signup on return; without an external files directory, a toast is shown instead.
	 */
	private void takePhoto() {
		File externalFolder = getExternalFilesDir(null);
		if (externalFolder != null) {
			File localSignupFile = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + "tempNewFile");
			externalSignupPhotoPath = localSignupFile.getAbsolutePath();

			Intent intent = new Intent(this, CameraActivity.class)
			.putExtra(MediaStore.EXTRA_OUTPUT, externalSignupPhotoPath)
			.putExtra("pictureShowSecret", false)
			.putExtra("openFrontCamera", true);
			startActivityForResult(intent, GET_PICTURE);
		} else {
			Toast.makeText(context, R.string.notification_not_supported, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the invite video state and deletes the partner's cached invitation video, then hands
	 * off to TimelineActivity once.
	 */
	private void showTimeline() {
		inviteVideoBitmap = null;
		inviteVideoUrl = null;
		user.lastInviteLocalVideo = null;
		User other = user.other;
		File folder = getExternalFilesDir(null);
		if (other != null && folder != null) {
			// Same naming as the invitation cache in showInvitation, <userID>.mp4.
			final String localPath = folder.getAbsolutePath() + File.separator + other.userID + ".mp4";
			File localFile = new File(localPath);
			if (localFile.exists()) { localFile.delete(); }
		}

		if (!timelineStarted) {
			timelineStarted = true;
			Intent intent = new Intent(this, TimelineActivity.class);
			customStartActivity(intent);
			finish();
		}
	}

	/**
	 * Sends the invite through romeo.pair, video path first and email second, behind progress
	 * dialog 0; reached only after inviteValidEmailCheck accepts the address.
	 */
	private void invite_internal(final String email, final String inviteVideoUrl) {
		Trace.d(TAG, "Inviting.");
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("message", getResources().getString(R.string.invite_dialog_inviting));
		OnboardingActivity.this.showDialog(0, dialogBundle);

		new AsyncTask<Void, Void, JulietResponse>() {

			@Override
			protected JulietResponse doInBackground(Void... params) {
				return romeo.pair(inviteVideoUrl, email);
			}

			@Override
			protected void onPostExecute(JulietResponse result) {
				super.onPostExecute(result);
				// hide the dialog
				if ((currentDialog != null) && (currentDialog.isShowing())) {
					OnboardingActivity.this.removeDialog(0);
				}

				// success lets go
				if (result.didSucceed()) {
					// Stored on the User so the wait screen and later invite screens find the
					// local video.
					user.lastInviteLocalVideo = inviteVideoUrl;
					proceed();
					HashMap<String, String> parameters = new HashMap<String, String>();
					// "Video" is "Yes" when a local video path was sent and "No" otherwise.
					parameters.put("Video", (inviteVideoUrl != null ? "Yes" : "No"));
					Analytics.logEvent("ONBOARDING_INVITE_INVITE", parameters);
				} else {
					showError(context, getResources().getString(R.string.invite_failed), result.getErrorMessage());
				}
			}

		}.execute();
	}

	/**
	 * MailCheck.mailCheck returns "ok" in any case, some other string taken as a suggested
	 * address, or null. "ok" and null both go straight to validation; a suggestion first asks the
	 * user through showInviteAutoCorrection.
	 */
	public void invite(final String email, final String inviteVideoUrl) {
		String suggestedAddress = MailCheck.mailCheck(email);
		if (suggestedAddress != null && suggestedAddress.equalsIgnoreCase("ok")) {
			inviteValidEmailCheck(email, inviteVideoUrl);
		} else if (suggestedAddress != null)  {
			showInviteAutoCorrection(suggestedAddress, email, inviteVideoUrl);
		} else {
			inviteValidEmailCheck(email, inviteVideoUrl);
		}
	}

	/**
	 * Signs out behind progress dialog 0: push registration removal and server logout run in the
	 * background, then local cleanup runs on the UI thread. The cleanup does not depend on the
	 * response.
	 */
	private void logout() {
		// Show the dialog
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("message", getResources().getString(R.string.signing_out));
		OnboardingActivity.this.showDialog(0, dialogBundle);

		// perform the logout
		new AsyncTask<Void, Void, JulietResponse>() {
			@Override
			protected JulietResponse doInBackground(Void... params) {
				romeo.removePushRegistrationIfNeeded();
				JulietResponse response = romeo.logout();

				return response;
			}

			@Override
			protected void onPostExecute(JulietResponse result) {
				super.onPostExecute(result);
				// hide the dialog
				if ((currentDialog != null) && (currentDialog.isShowing())) {
					OnboardingActivity.this.removeDialog(0);
				}
				// Polling is not needed once signed out; the Intent is cleared so proceed() makes
				// a new one after the next login.
				if (pollingIntent != null) {
					stopService(pollingIntent);
					pollingIntent = null;
				}
				inviteVideoBitmap = null;
				inviteVideoUrl = null;
				if (inviteVideo != null) {
					inviteVideo.setImageResource(R.drawable.onboard_photo_bg);
				}
				Core.getNotificationManager().clearAllNotifications(OnboardingActivity.this);
				// Marked logged out before the User is re-read and the screen switches to signin.
				user.setLoggedIn(false);
				user = User.getInstance(context);
				showScreenContent(R.layout.signin);
			}
		}.execute();
	}

	/**
	 * Checks run in order: an empty or invalid email opens a dialog that still allows continuing,
	 * an empty password shows an error, and otherwise the request is sent.
	 */
	private void login(String email, String password) {
		if ((email == null) || (email.length() == 0) || !EmailValidator.getInstance().isValid(email)) {
			showLoginEmailCorrection(email, password);
		} else if ((password == null) || (password.length() == 0)) {
			showError(context, getResources().getString(R.string.signup_no_password),
					getResources().getString(R.string.signup_no_password_msg));
		} else {
			loginValidEmailCheck(email, password);
		}
	}

	/**
	 * Logs in behind progress dialog 0. On success it clears the sign-up photo state and compares
	 * the new user's email with LAST_USED_EMAIL; a different account deletes all local user media
	 * and logs FacebookManager out, before the new email is saved and proceed() runs.
	 */
	public void loginValidEmailCheck(final String email, final String password) {
		Trace.d(TAG, "Logging in.");
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("message", getResources().getString(R.string.login_dialog_logging_in));
		OnboardingActivity.this.showDialog(0, dialogBundle);

		new AsyncTask<Void, Void, JulietResponse>() {

			@Override
			protected JulietResponse doInBackground(Void... params) {
				return romeo.login(email, password);
			}

			@Override
			protected void onPostExecute(JulietResponse result) {
				super.onPostExecute(result);
				// hide the dialog
				if ((currentDialog != null) && (currentDialog.isShowing())) {
					OnboardingActivity.this.removeDialog(0);
				}

				// success lets go
				if (result.didSucceed()) {
					signupPhotoBitmap = null;
					profilePhoto = null;
					if (signupPhoto != null) {
						signupPhoto.setImageBitmap(null);
					}

					// Case-insensitive, so the same address typed in another case counts as the
					// same account.
					if (!preferences.getString(LAST_USED_EMAIL, "").equalsIgnoreCase(User.getInstance(context).email)) {
						MediaHelper.deleteAllUserMedia(context);

						// log out of fb since we are using a different user
						FacebookManager fbManager = new FacebookManager(null, null);
						fbManager.logout();
					}

					preferences.setString(LAST_USED_EMAIL, User.getInstance(context).email);
					proceed();
					Analytics.logEvent("ONBOARDING_SIGNIN_SIGNIN");
				} else {
					showError(context, getResources().getString(R.string.login_failed), result.getErrorMessage());
				}
			}

		}.execute();
	}

	/**
	 * Warns about an address that failed validation; Continue logs in with it as typed, skipping
	 * the check, and Cancel just closes.
	 */
	private void showLoginEmailCorrection(final String email,  final String password) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.signup_invalid_email);
		builder.setMessage(R.string.signup_invalid_email_msg);
		builder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loginValidEmailCheck(email, password);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Validation order: name, then password, then MailCheck on the email, then EmailValidator in
	 * signupValidEmailCheck, then the photo prompt in signupPhotoCheck, before signup_internal
	 * registers.
	 */
	public void signup(String name, String email, String password) {
		if ((name == null) || (name.length() == 0)) {
			showError(context, getResources().getString(R.string.signup_no_name),
					getResources().getString(R.string.signup_no_name_msg));
		} else if ((password == null) || (password.length() == 0)) {
			showError(context, getResources().getString(R.string.signup_no_password),
					getResources().getString(R.string.signup_no_password_msg));
		} else {
			String suggestedAddress = MailCheck.mailCheck(email);
			if (suggestedAddress != null && suggestedAddress.equalsIgnoreCase("ok")) {
				signupValidEmailCheck(email, name, password);
			} else if (suggestedAddress != null)  {
				showAutoCorrection(name, password, suggestedAddress, email);
			} else {
				signupValidEmailCheck(email, name, password);
			}
		}
	}

	/**
	 * Offers the suggested address: Yes writes it into the email field and continues with it,
	 * Ignore continues with the typed address, and Cancel stops. One analytics event records the
	 * choice; the Cancel button's dialog.cancel() triggers the cancel listener, so it is logged as
	 * "Canceled", the same as the back key.
	 */
	private void showAutoCorrection(final String name, final String password, final String suggestedAddress, final String email) {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.signup_email_autocorrect_title);
        builder.setMessage(getResources().getString(R.string.signup_email_autocorrect_suggest, suggestedAddress));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText emailText = (EditText) findViewById(R.id.emailEdit);
				if (emailText != null) {
					emailText.setText(suggestedAddress);
				}
				signupValidEmailCheck(suggestedAddress, name, password);
				parameters.put("Suggest", "Accepted");
				Analytics.logEvent("ONBOARDING_SIGNUP_EMAIL_CORRECTION_SUGGEST", parameters);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.signup_email_autocorrect_ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				signupValidEmailCheck(email, name, password);
				parameters.put("Suggest", "Ignored");
				Analytics.logEvent("ONBOARDING_SIGNUP_EMAIL_CORRECTION_SUGGEST", parameters);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				parameters.put("Suggest", "Canceled");
				Analytics.logEvent("ONBOARDING_SIGNUP_EMAIL_CORRECTION_SUGGEST", parameters);
			}
		});
		dialog.show();
	}

	/**
	 * Same three choices as showAutoCorrection, continuing into inviteValidEmailCheck with the
	 * suggested or typed address and logging under the invite event name.
	 */
	private void showInviteAutoCorrection(final String suggestedAddress, final String email, final String videoUrl) {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.signup_email_autocorrect_title);
        builder.setMessage(getResources().getString(R.string.signup_email_autocorrect_suggest, suggestedAddress));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText emailText = (EditText) findViewById(R.id.emailEdit);
				if (emailText != null) {
					emailText.setText(suggestedAddress);
				}
				inviteValidEmailCheck(suggestedAddress, videoUrl);
				parameters.put("Suggest", "Accepted");
				Analytics.logEvent("ONBOARDING_INVITE_EMAIL_CORRECTION_SUGGEST", parameters);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.signup_email_autocorrect_ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				inviteValidEmailCheck(email, videoUrl);
				parameters.put("Suggest", "Ignored");
				Analytics.logEvent("ONBOARDING_INVITE_EMAIL_CORRECTION_SUGGEST", parameters);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				parameters.put("Suggest", "Canceled");
				Analytics.logEvent("ONBOARDING_INVITE_EMAIL_CORRECTION_SUGGEST", parameters);
			}
		});
		dialog.show();
	}

	/**
	 * Final address gate for sign-up: an empty or invalid address shows the error and stops;
	 * otherwise the photo check follows.
	 */
	private void signupValidEmailCheck(String email, String name, String password) {
		if ((email == null) || (email.length() == 0) || !EmailValidator.getInstance().isValid(email)) {
			showError(context, getResources().getString(R.string.signup_invalid_email), getResources().getString(R.string.signup_invalid_email_msg));
		} else {
			signupPhotoCheck(name, email, password);
		}
	}

	/**
	 * Final address gate for invites, ahead of the network call in invite_internal.
	 */
	private void inviteValidEmailCheck(String email, String inviteVideoUrl) {
		if ((email == null) || (email.length() == 0) || !EmailValidator.getInstance().isValid(email)) {
			showError(context, getResources().getString(R.string.signup_invalid_email), getResources().getString(R.string.signup_invalid_email_msg));
		} else {
			invite_internal(email, inviteVideoUrl);
		}
	}

	/**
	 * With a profile photo already taken, registration proceeds at once. Otherwise a dialog lets
	 * the user continue without one or open the camera; taking a photo does not resume sign-up, so
	 * the form must be submitted again.
	 */
	private void signupPhotoCheck(final String name, final String email, final String password) {
		if (profilePhoto != null) {
			signup_internal(name, email, password);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.profile_photo);
			builder.setMessage(R.string.signup_photo_no_photo);
			builder.setPositiveButton(R.string.signup_photo_dialog_no_photo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					signup_internal(name, email, password);
				}
			});
			builder.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					takePhoto();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Registers behind progress dialog 0. The follow-up to a successful register runs on the
	 * background thread: the User is re-read, the SHA-1 of its userUUID is logged in two
	 * conversion events and saved under "_register", and a pending profile photo is handed to
	 * sendProfilePhoto without waiting for it.
	 */
	private void signup_internal(final String name, final String email, final String password) {
		Trace.d(TAG, "inside signup internal");
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("message", getResources().getString(R.string.signup_dialog_signing_up));
		OnboardingActivity.this.showDialog(0, dialogBundle);

		new AsyncTask<Void, Void, JulietResponse>() {

			@Override
			protected JulietResponse doInBackground(Void... params) {
				JulietResponse response = romeo.register(name, email, password, null);
				if (response.didSucceed()) {
					user = User.getInstance(context);

					String sha1Hash = JulietUtilities.sha1Hash(user.userUUID);
					Analytics.logConversionEvent(OnboardingActivity.this, "COUPLE_ANDROID_REGISTER", "UserUUIDSHA1", sha1Hash);
					Analytics.logConversionEvent(OnboardingActivity.this, "COUPLE_REGISTER", "UserUUIDSHA1", sha1Hash);

					Preferences.getInstance(context).setString("_register", sha1Hash);

					if (profilePhoto != null) {
						sendProfilePhoto(email, password, profilePhoto);
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(JulietResponse result) {
				super.onPostExecute(result);
				// hide the dialog
				if ((currentDialog != null) && (currentDialog.isShowing())) {
					OnboardingActivity.this.removeDialog(0);
				}

				if (result.didSucceed()) {
					// proceed() shows the next screen for the new account; the analytics "Photo"
					// flag reports whether a profile photo path was set.
					proceed();
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("Photo", (profilePhoto != null ? "Yes" : "No"));
					Analytics.logEvent("ONBOARDING_SIGNUP_SIGNUP", parameters);
					if (user.userUUID != null) {
						Analytics.setUserId(user.userUUID);
					}
				} else {
					showError(context, getResources().getString(R.string.signup_failed), result.getErrorMessage());
				}
			}

		}.execute();
	}

	/**
	 * Logs in again with the same credentials and, on success, uploads the path held in
	 * profilePhoto and then deletes local user media. The task has no onPostExecute, so the
	 * outcome is not shown to the user.
	 */
	public void sendProfilePhoto(final String email, final String password, final String photo) {
		new AsyncTask<Void, Void, JulietResponse>() {

			@Override
			protected JulietResponse doInBackground(Void... params) {
				JulietResponse response = romeo.login(email, password);
				if (response.didSucceed()) {
					if (profilePhoto != null) {
						response = romeo.sendProfilePhoto(profilePhoto);
						MediaHelper.deleteAllUserMedia(context);
					}
				}
				return response;
			}

		}.execute();
	}

	/**
	 * Withdraws the pending invite behind progress dialog 0; success clears the stored invite
	 * video so the invite screen starts without it, and then proceed() picks the next screen.
	 */
	public void cancelInvite() {
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("message", getResources().getString(R.string.invite_dialog_cancelling));
		OnboardingActivity.this.showDialog(0, dialogBundle);

		new AsyncTask<Void, Void, JulietResponse>() {

			@Override
			protected JulietResponse doInBackground(Void... params) {
				return romeo.cancelPair();
			}

			@Override
			protected void onPostExecute(JulietResponse response) {
				super.onPostExecute(response);
				// hide the dialog
				if ((currentDialog != null) && (currentDialog.isShowing())) {
					OnboardingActivity.this.removeDialog(0);
				}

				// success lets go
				if (response.didSucceed()) {
					inviteVideoBitmap = null;
					inviteVideoUrl = null;
					user.lastInviteLocalVideo = null;

					proceed();
				} else {
					showError(context, getResources().getString(R.string.invite_failed), response.getErrorMessage());
				}
			}

		}.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Trace.d(TAG, "On Activity Result " + requestCode);
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_PICTURE) {
				try {
					File imageFile = new File(externalSignupPhotoPath);

					// The target size is 200 dp, or twice the photo view's measured size once it
					// has been laid out. Example: a 120 x 100 px view gives 240 x 200, so the
					// circle uses the smaller side, 200.
					int size = (int) (200 * getResources().getDisplayMetrics().density);

					int finalWidth = size;
					int finalHeigth = size;

					signupPhoto = (ImageView) findViewById(R.id.signupPhoto);
					if ((signupPhoto != null) && (signupPhoto.getWidth() > 0)) {
						finalWidth = 2 * signupPhoto.getWidth();
					}
					if ((signupPhoto != null) && (signupPhoto.getHeight() > 0)) {
						finalHeigth = 2 * signupPhoto.getHeight();
					}

					Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(this, Uri.fromFile(imageFile), finalWidth);
					bitmap = JulietUtilities.getLargestSquareBitmap(bitmap);

					int sizeToUse = finalWidth > finalHeigth ? finalHeigth : finalWidth;
					// The full square bitmap is saved for upload and only the displayed copy is
					// cut to a circle; the saved path becomes profilePhoto.
					String path = JulietUtilities.writeBitmapToID(this, bitmap, "profilePhoto");
					Bitmap modifiedBitmap = JulietUtilities.getLargestCircleBitmap(bitmap, sizeToUse);
					signupPhoto.setImageBitmap(modifiedBitmap);

					signupPhotoBitmap = modifiedBitmap;
					profilePhoto = path;
				} catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.profile_photo);
					builder.setMessage(R.string.profile_photo_change_error);
					builder.setPositiveButton(R.string.ok, null);

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else if (requestCode == TAKE_VIDEO) {
                String path = null;
                // When the recorder returns a data Intent, its content URI is the source;
                // otherwise the file named in EXTRA_OUTPUT is read.
                if (data != null) {
                    Trace.d(TAG, "Data is " + data.getData());
                    String realPath = JulietUtilities.getPath(this, data.getData());
                    Trace.d(TAG, "File path is " + realPath);
                } else {
                    path = tempImagePath;
                }

			    AssetFileDescriptor videoAsset = null;
			    InputStream in = null;
			    FileOutputStream outputStream = null;
			    try {
			        // A content URI is opened through the content resolver, and its file path is
			        // kept for the thumbnail.
			        if (data != null && data.getData() != null) {
	                    videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
	                    path = JulietUtilities.getPath(this, data.getData());
			        }
			    	if (videoAsset != null) {
				        in = videoAsset.createInputStream();
			    	} else {
                        in  = new FileInputStream(new File(tempImagePath));
			    	}

			        File filesDir = context.getExternalFilesDir(null);
			        final String uuid = UUID.randomUUID().toString();

			        // Each recording is copied into a new UUID-named .mp4, so it stays available
			        // after the next recording overwrites the temp file.
			        final File localFile = new File(filesDir.getAbsolutePath() + File.separator + uuid + ".mp4");
			        outputStream = new FileOutputStream(localFile);

			        byte[] buffer = new byte[1024];
			        int fileSize = 0;
			        int length;
			        while ((length = in.read(buffer)) > 0) {
			            fileSize += length;

			            outputStream.write(buffer, 0, length);
			            if (fileSize > 20480) {
				            outputStream.flush();
			            }
			        }
			        in.close();
			        outputStream.close();

			        int size = (int) (200 * getResources().getDisplayMetrics().density);
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			        Bitmap modifiedBitmap = JulietUtilities.getLargestCircleBitmap(bitmap, size);

					inviteVideo = (ImageView) findViewById(R.id.inviteVideo);
					if (inviteVideo != null) {
						inviteVideo.setBackgroundDrawable(new BitmapDrawable(getResources(), modifiedBitmap));
						inviteVideo.setImageResource(R.drawable.onboard_video_play);
					}

			        // Kept in three places: the bitmap and path fields for the invite screen and
			        // its send action, and on the User for showSendInvite and the wait screen.
			        inviteVideoBitmap = modifiedBitmap;
			        inviteVideoUrl = localFile.getAbsolutePath();
			        user.lastInviteLocalVideo = localFile.getAbsolutePath();
			    } catch (IOException e) {
			        e.printStackTrace();
			        showError(context, getResources().getString(R.string.invite_video_title), e.getLocalizedMessage());
			    } finally {
			        closeQuietly(in);
			        closeQuietly(outputStream);
			    }
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows a title and message alert with a single OK button that just dismisses it.
	 */
	private void showError(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Null-tolerant close whose failures are only printed, so finally blocks can call it on
	 * streams already closed on the success path; under the Closeable contract, closing a closed
	 * stream has no effect.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Refresh loop started in startResume: after each 10-second sleep it exits if stopped, and
	 * otherwise calls romeo.user() when the User is logged in. The first call comes 10 seconds
	 * after start.
	 */
	private class PeriodicThread extends Thread {
		private boolean stopRequested = false;

		public void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			boolean done = false;
			while(!done) {
				try {
					Thread.sleep(10000); // 10 seconds
				} catch (Exception e) {
					done = true;
					break;
				}

				if (stopRequested) {
					done = true;
					break;
				}

				// Writes the activity's user field from this background thread.
				user = User.getInstance(context);
				if (user.isLoggedIn()) {
					romeo.user();
				}
			}
		}
	}

	/**
	 * Receives the local user-updates broadcast registered in startResume and switches on its int
	 * "action" extra.
	 */
	class JulietBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getExtras().getInt("action");

			Trace.d("JulietActivity", "Received a boardcast " + action);

			switch(action) {
				case JulietConfig.USER_UPDATED:
					Trace.d(TAG, "User object updated");
					// LocalBroadcastManager delivers on the main thread, so proceed() can change
					// the layout directly; the settings update is pushed to a low-priority
					// background task.
					proceed();

					GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
						@Override
						public void run() {
							User.getInstance(OnboardingActivity.this).updateSettingsIfNeeded();
						}
					});
					break;

				default:
					Trace.d(TAG, "Unknown action from polling " + action);
			}
		}
	};

	/**
	 * Seven fixed pages of white text, one per title and message string pair, matching the seven
	 * background cases in OnboardingBackgroundListener.
	 */
	private class WelcomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			org.holoeverywhere.widget.TextView view = new org.holoeverywhere.widget.TextView(OnboardingActivity.this);
			view.setTextColor(Color.WHITE);
			view.setTextSize(16.0f);
			// Padding is 10 dp on the top and sides and 15.5 times that at the bottom, which holds
			// the bottom-aligned text well above the lower edge. At density 2.0 that is 20 px and
			// 310 px.
			int padding = (int) (10 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, (int) ((15.5) * padding));
			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			switch (position){
			case 0: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title1) + "</b><br>" + getResources().getString(R.string.welcome_message1)));
				break;
			}
			case 1: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title2) + "</b><br>" + getResources().getString(R.string.welcome_message2)));
				break;
			}
			case 2: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title3) + "</b><br>" + getResources().getString(R.string.welcome_message3)));
				break;
			}
			case 3: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title4) + "</b><br>" + getResources().getString(R.string.welcome_message4)));
				break;
			}
			case 4: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title5) + "</b><br>" + getResources().getString(R.string.welcome_message5)));
				break;
			}
			case 5: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title6) + "</b><br>" + getResources().getString(R.string.welcome_message6)));
				break;
			}
			case 6: {
				view.setText(Html.fromHtml("<b>" + getResources().getString(R.string.welcome_title7) + "</b><br>" + getResources().getString(R.string.welcome_message7)));
				break;
			}
			}

			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages serve as their own keys, so an identity comparison finds the view for an item.
			return view == ((View) object);
		}
	}

	/**
	 * Cross-fades three stacked ImageViews while the welcome pager scrolls. For page p, the bottom
	 * view shows background p+1 and the middle view shows p+2, while the third view holds the
	 * previous image and is kept fully transparent. Roles rotate by one view per page, so the view
	 * that becomes bottom already shows the image it had as middle.
	 */
	private class OnboardingBackgroundListener implements ViewPager.OnPageChangeListener {
		private ImageView background1 = null;
		private ImageView background2 = null;
		private ImageView background3 = null;

		public OnboardingBackgroundListener(ImageView background1, ImageView background2, ImageView background3) {
			this.background1 = background1;
			this.background2 = background2;
			this.background3 = background3;
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int page, float percentage, int positionOffsetPixels) {
			ImageView bottomImage = null, middleImage = null, topImage = null;
			float bottomAlpha = 0, middleAlpha = 0;
            float LITTLE_CHUNK = 0.9f;

            // The bottom view fades out over the first 90% of the swipe and the middle fades in
            // over the last 90%. Example: at 0.45 the bottom is 1 - 0.45/0.9 = 0.5 and the middle
            // is (0.45 - 0.1)/0.9, about 0.39; at 0 the middle clamps to 0.
            bottomAlpha = Math.max(1.0f - percentage / LITTLE_CHUNK, 0);

			middleAlpha = Math.max((percentage - 0.1f) / LITTLE_CHUNK, 0);

			switch (page) {
			case 0: {
				background1.setImageResource(R.drawable.onboard_bg);
				background2.setImageResource(R.drawable.onboard_bg2);
				// The first page has no previous image, so the top view is cleared.
				background3.setImageBitmap(null);
				bottomImage = background1;
				middleImage = background2;
				topImage = background3;

				break;
			}
			case 1: {
				background1.setImageResource(R.drawable.onboard_bg);
				background2.setImageResource(R.drawable.onboard_bg2);
				background3.setImageResource(R.drawable.onboard_bg3);
				bottomImage = background2;
				middleImage = background3;
				topImage = background1;

				break;
			}
			case 2: {
				background2.setImageResource(R.drawable.onboard_bg2);
				background3.setImageResource(R.drawable.onboard_bg3);
				background1.setImageResource(R.drawable.onboard_bg4);
				bottomImage = background3;
				middleImage = background1;
				topImage = background2;

				break;
			}
			case 3: {
				background3.setImageResource(R.drawable.onboard_bg3);
				background1.setImageResource(R.drawable.onboard_bg4);
				background2.setImageResource(R.drawable.onboard_bg5);
				bottomImage = background1;
				middleImage = background2;
				topImage = background3;

				break;
			}
			case 4: {
				background1.setImageResource(R.drawable.onboard_bg4);
				background2.setImageResource(R.drawable.onboard_bg5);
				background3.setImageResource(R.drawable.onboard_bg6);
				bottomImage = background2;
				middleImage = background3;
				topImage = background1;

				break;
			}
			case 5: {
				background2.setImageResource(R.drawable.onboard_bg5);
				background3.setImageResource(R.drawable.onboard_bg6);
				background1.setImageResource(R.drawable.onboard_bg7);
				bottomImage = background3;
				middleImage = background1;
				topImage = background2;

				break;
			}
			case 6: {
				background3.setImageResource(R.drawable.onboard_bg6);
				background1.setImageResource(R.drawable.onboard_bg7);
				// The last page has no next image, so the middle view is cleared.
				background2.setImageBitmap(null);
				bottomImage = background1;
				middleImage = background2;
				topImage = background3;

				break;
			}
			}

			// Alpha is applied through zero-length animations that stay in effect after they end,
			// so each view holds the computed value until the next scroll callback.
			AlphaAnimation alpha = new AlphaAnimation(bottomAlpha, bottomAlpha);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true);
			bottomImage.startAnimation(alpha);

			alpha = new AlphaAnimation(middleAlpha, middleAlpha);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true);
			middleImage.startAnimation(alpha);

			alpha = new AlphaAnimation(0, 0);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true);
			topImage.startAnimation(alpha);
		}
	}
}
