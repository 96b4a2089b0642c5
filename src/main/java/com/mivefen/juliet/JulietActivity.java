/*
 * Runs the onboarding flow for a user who is not yet paired: signing up or in, resetting a
 * password, sending a pairing invite with an optional short video, waiting for the partner, or
 * answering a received invitation. Once the user is paired, it hands off to the timeline.
 * proceed() is the central router: it reads the shared User singleton and picks the layout that
 * showScreenContent swaps in, and most server calls run on AsyncTasks through Romeo and call
 * proceed() again on success. currentScreenID records the shown layout and drives both the options
 * menu and the timed analytics events. While the activity is resumed, a local broadcast receiver
 * and a 10-second polling thread keep the user state fresh, and progress dialogs all share id 0.
 */
package com.mivefen.juliet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.MailCheck;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

/**
 * Keeps the onboarding state across layout swaps. View references are fetched again each time a
 * layout is set, while the invite bitmap, the invite video path, the profile photo path and the
 * chosen gender stay in fields so a rebuilt screen can restore them.
 */
public class JulietActivity extends BaseActivity {

    /**
     * Request code for CameraActivity, checked in onActivityResult to process the signup photo
     * written to externalSignupPhotoPath.
     */
    private static final int GET_PICTURE = 1;
    /**
     * Request code for the system video capture started by takeInviteVideo, checked in
     * onActivityResult to copy the recorded clip.
     */
    private static final int TAKE_VIDEO = 3;
    private static final String TAG = "JulietActivity";
    /**
     * Points at this activity once onCreate has run. Anonymous listeners, AsyncTasks and the
     * polling thread use it where a bare `this` would mean the inner object.
     */
    JulietActivity context;
    /**
     * Registered against broadcastReceiver in startResume and unregistered in onPause, so the two
     * calls must stay paired.
     */
    private LocalBroadcastManager localBraodcastManager;
    private JulietBroadcastReceiver broadcastReceiver;
    private Romeo romeo;
    private User user;
    private Preferences preferences;
    private ImageView inviteVideo = null;
    private ImageView invitePlayButton = null;
    private ImageView signupPhoto = null;
    /**
     * Circle-cropped preview of the chosen profile photo, kept so showSignupContent can put it
     * back after the signup layout is inflated again; cleared after a successful login.
     */
    private Bitmap signupPhotoBitmap = null;
    /**
     * Path of the invite video passed to romeo.pair and to JulietVideoActivity. onActivityResult
     * sets it to the local copy of a recording, and showSendInvite reloads it from
     * user.lastInviteLocalVideo.
     */
    private String inviteVideoUrl = null;
    /**
     * Thumbnail of a freshly recorded invite video; when set, showSendInvite shows it directly
     * instead of rebuilding it in the background.
     */
    private Bitmap inviteVideoBitmap = null;
    /**
     * Created lazily in proceed() once the user is logged in but unpaired, and reused for every
     * startService call. It is stopped and set back to null on pairing or logout.
     */
    private Intent pollingIntent = null;
    /**
     * File path returned by writeBitmapToID for the processed profile picture. When it is
     * non-null, signupPhotoCheck skips the no-photo prompt and signup_internal uploads it.
     */
    private String profilePhoto = null;
    /**
     * Layout resource currently set as content, or 0 before the first swap. showScreenContent
     * skips re-inflating when asked for the same id.
     */
    private int currentScreenID = 0;
    /**
     * Last ProgressDialog built by onCreateDialog; completion callbacks check isShowing on it
     * before calling removeDialog(0).
     */
    private Dialog currentDialog = null;
    private PeriodicThread periodicThread = null;
    /**
     * Set only to false in this file. While it is false, a non-empty invite pool leads proceed()
     * to the invitation screen rather than the invite screen.
     */
    private boolean didWantToPairWithAnother = false;
    /**
     * True from startResume until onPause. proceed() does nothing while it is false, so async
     * results that arrive after a pause neither swap layouts nor open the timeline.
     */
    private boolean inActivity = false;
    /**
     * Destination file handed to CameraActivity by takePhoto and read back in onActivityResult.
     * While it is set, startResume keeps a logged-out user on the signup screen.
     */
    private String externalSignupPhotoPath = null;
    private String selectedGender = null; // options are M, F, _, null(unspecified)
    /**
     * Remembers only the last auth screen shown (signin or signup; showScreenContent sets it for
     * no other layout). proceed() uses it to avoid pulling a logged-out user off the form they are
     * filling in.
     */
    private int currentScreenContent = R.layout.signin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics is set up before anything else so later screen-timing calls in this activity
        // have a target.
        Analytics.init(getApplicationContext());
        
        context = this;
        // Called only to make sure the LargeLoader instance exists with the application context;
        // the return value is discarded.
        LargeLoader.getInstance(getApplicationContext());
        romeo = Romeo.getInstance(getApplicationContext());

        localBraodcastManager = LocalBroadcastManager
                .getInstance(getApplicationContext());
        broadcastReceiver = new JulietBroadcastReceiver();

        user = User.getInstance(getApplicationContext());
        preferences = Preferences.getInstance(getApplicationContext());

        // Reset on every creation, so proceed() falls back to the invitation screen whenever an
        // invite pool is present.
        didWantToPairWithAnother = false;

        // For a logged-in but unpaired user with no socket URL configured, the user
        // re-authenticates in the background and proceed() runs afterwards. If that finishes
        // before startResume, proceed() returns without acting, and startResume's own proceed()
        // call does the routing instead.
        if (user.isLoggedIn() && !user.isPaired()) {
            String socketURL = JulietConfig.getSocketURL();
            if (socketURL == null) {
                new AsyncTask<Void, Void, JulietResponse>() {

                    @Override
                    protected void onPostExecute(JulietResponse result) {
                        super.onPostExecute(result);
                        proceed();
                    }

                    @Override
                    protected JulietResponse doInBackground(Void... params) {
                        JulietResponse response = romeo.authenticate();
                        return response;
                    }

                }.execute();
            }
        }

        // The support action bar may be absent, hence the null check before the Up arrow is turned
        // off.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Picks the menu resource from currentScreenID. Any other id, such as 0 before the first swap,
     * inflates nothing. showScreenContent calls supportInvalidateOptionsMenu so this method runs
     * again after every screen change.
     */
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

    /**
     * Builds the progress dialog for showDialog(0, bundle). The bundle may carry "message"
     * (default: the generic loading text) and "cancelable". The framework creates a dialog once
     * per id and then reuses it, so callers use removeDialog(0) rather than dismiss; that forces
     * the next showDialog to build a new dialog with its own message.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        ProgressDialog dialog;
        if (bundle != null && bundle.containsKey("message")) {
            dialog = ProgressDialog.show(this, "", bundle.getString("message"));
        } else {
            dialog = ProgressDialog.show(this, "",
                    getResources().getString(R.string.dialog_default_loading));
        }

        // Without a "cancelable" key the dialog keeps ProgressDialog's defaults; with one,
        // back-press and outside-touch cancelling are switched together.
        if (bundle != null && bundle.containsKey("cancelable")) {
            boolean cancelable = bundle.getBoolean("cancelable");
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
        }

        // Kept so that AsyncTask callbacks can tell whether the dialog is still up before removing
        // it.
        currentDialog = dialog;

        return dialog;
    }

    @Override
    protected void startResume() {
        // Set before any routing so the proceed() call below is allowed to act.
        inActivity = true;
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.mivefen.juliet.user_updates");
        // Receives the user-update broadcasts handled by JulietBroadcastReceiver for as long as
        // the activity stays resumed.
        localBraodcastManager.registerReceiver(broadcastReceiver, filter);

        if (!user.isLoggedIn()) {
            analyticsStartFinishScreen(true);
            // A logged-out user lands on signin only when a previous user id is remembered and no
            // camera photo is pending; every other case lands on signup. For example, coming back
            // from CameraActivity with externalSignupPhotoPath set keeps the user on signup even
            // if lastActiveUserID exists.
            String lastActiveUserID = preferences.getString(
                    "lastActiveUserID", null);
            int screenContent = R.layout.signup;
            if (externalSignupPhotoPath != null) {
                screenContent = R.layout.signup;
            } else if (lastActiveUserID != null) {
                screenContent = R.layout.signin;
            } else {
                screenContent = R.layout.signup;
            }
            showScreenContent(screenContent);

        } else {
            // Routing runs before the timer starts, so the start event is named after the screen
            // proceed() just chose.
            proceed();
            analyticsStartFinishScreen(true);
        }

        // Only one poller runs at a time; onPause stops it and sets the field to null, so each
        // resume starts a fresh thread.
        if (periodicThread == null) {
            periodicThread = new PeriodicThread();
            periodicThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        inActivity = false;
        // Matches the registration in startResume; once this runs, broadcasts no longer reach
        // proceed().
        localBraodcastManager.unregisterReceiver(broadcastReceiver);
        if (periodicThread != null) {
            // interrupt() ends a pending sleep at once through InterruptedException, and
            // requestStop() sets the flag the loop checks after each sleep. Either one ends run().
            periodicThread.interrupt();
            periodicThread.requestStop();
            periodicThread = null;
        }

        // Closes the timed analytics event of the screen that was showing when the activity
        // paused.
        analyticsStartFinishScreen(false);
    }

    /**
     * Central router, and it acts only while the activity is resumed. A logged-in user first gets
     * GCM registration. An unpaired user is then sent to invitation or invite (non-empty invite
     * pool), waitforaccept (an outstanding lastInvite), invite (logged in with nothing pending) or
     * signin (logged out and not already on an auth form). A paired user stops polling and goes to
     * the timeline.
     */
    final void proceed() {
        if (inActivity) {
            if (user.isLoggedIn()) {
                try {
                    // Make sure the device has the proper dependencies.
                    GCMRegistrar.checkDevice(this);

                    // Make sure the manifest was properly set.
                    GCMRegistrar.checkManifest(this);
		
                    // An empty registration id means the device has no GCM registration yet, so
                    // registering is started. Otherwise the existing token is sent to the server
                    // on a plain thread, because that call does network I/O.
                    final String gcmToken = GCMRegistrar.getRegistrationId(this);
                    if (gcmToken.equals("")) {
                        Trace.v(TAG, "New GCM registration");
                        // Automatically registers application on startup.
                        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                    } else {
                        Trace.v(TAG, "Already registered");
                        new Thread() {
                            @Override
                            public void run() {
                                Romeo.getInstance(getApplicationContext())
                                        .addGCMPushRegistrationIfNeeded(gcmToken);
                            }
                        }.start();
                    }
                } catch (UnsupportedOperationException e) {
                    // GCMRegistrar.checkDevice throws UnsupportedOperationException on devices
                    // without GCM support. Only a toast is shown, and the routing below still
                    // runs.
                    Toast.makeText(context, R.string.notification_not_supported,
                            Toast.LENGTH_LONG).show();
                }
            }

            // The User singleton is fetched again because login, signup or pairing may have
            // changed it since the field was set.
            user = User.getInstance(context);
            if (!user.isPaired()) {
                if (user.isLoggedIn()) {
                    if (pollingIntent == null) {
                        pollingIntent = new Intent(getApplicationContext(),
                                PollingService.class);
                    }
                    // Started on every pass through proceed() while unpaired and logged in,
                    // reusing the same intent.
                    startService(pollingIntent);
                }

                // The invite pool is checked before lastInvite, so a received invitation outranks
                // waiting on one's own invite. Example: logged in, unpaired, pool of one entry,
                // didWantToPairWithAnother false → the invitation screen.
                if (user.getInvitePool() != null
                        && user.getInvitePool().size() > 0) {
                    if (didWantToPairWithAnother) {
                        showScreenContent(R.layout.invite);
                    } else {
                        showScreenContent(R.layout.invitation);
                    }
                } else if (user.lastInvite != null) {
                    showScreenContent(R.layout.waitforaccept);
                } else if (user.isLoggedIn()) {
                    showScreenContent(R.layout.invite);
                } else if (currentScreenContent != R.layout.signin
                        && currentScreenContent != R.layout.signup) {
                    showScreenContent(R.layout.signin);
                }
            } else {
                // Pairing ends the onboarding flow, so the poller is stopped before the timeline
                // opens and this activity finishes.
                if (pollingIntent != null) {
                    stopService(pollingIntent);
                    pollingIntent = null;
                }
                showTimeline();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemID = item.getItemId();
        switch (itemID) {
        case R.id.signup_item:
            showScreenContent(R.layout.signup);
            result = true;
            break;
        case R.id.signin_item:
            showScreenContent(R.layout.signin);
            result = true;
            break;
        // logout() returns at once and switches screens later in its callback, so currentScreenID
        // below still names the screen the user signed out from.
        case R.id.signout_item:
            logout();
            result = true;

            if (currentScreenID == R.layout.invite) {
                Analytics.logEvent("ONBOARDING_INVITE_SIGNOUT");
            } else if (currentScreenID == R.layout.waitforaccept) {
                Analytics.logEvent("ONBOARDING_WAIT_SIGNOUT");
            } else if (currentScreenID == R.layout.invitation) {
                Analytics
                        .logEvent("ONBOARDING_COUPLEUP_SIGNOUT");
            }

            break;
        // Submits the signup form from the action bar with the same three fields the on-screen
        // controls use; the checks happen inside signup().
        case R.id.signup_next_item: {
            EditText nameText = (EditText) findViewById(R.id.nameEdit);
            EditText emailText = (EditText) findViewById(R.id.emailEdit);
            EditText passwordText = (EditText) findViewById(R.id.passwordEdit);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(null, 0);
            if (nameText != null && emailText != null && passwordText != null) {
                signup(nameText.getText().toString(), emailText.getText()
                        .toString(), passwordText.getText().toString());
            }
            result = true;
            break;
        }
        // Submits the invite from the action bar; the email is trimmed before MailCheck and
        // validation run.
        case R.id.invite_next_item: {
            EditText emailText = (EditText) findViewById(R.id.emailEdit);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
            if (emailText != null) {
                invite(emailText.getText().toString().trim(), inviteVideoUrl);
            }
            result = true;
            break;
        }
        }

        return result;
    }

    /**
     * Swaps the content only when the id changes. The menu refresh and the hidden-keyboard mode
     * are applied on every call. Analytics are closed for the old screen before currentScreenID
     * changes and opened for the new one after it. Example: signin → signup ends the SIGNIN
     * timing, inflates signup, then starts SIGNUP.
     */
    private void showScreenContent(int layoutResID) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);

        if (currentScreenID != layoutResID) {

            analyticsStartFinishScreen(false);

            // Each show* method below looks up views in the layout just set, so setContentView
            // must come first.
            setContentView(layoutResID);

            switch (layoutResID) {
            case R.layout.invitation:
                showInvitation();
                break;
            case R.layout.signup:
                // Only the two auth screens are recorded here; proceed() reads this to decide
                // whether a logged-out user must be moved to signin.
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
            case R.layout.password_reset:
                showPasswordRecovery();
                Analytics.logEvent("ONBOARDING_SIGNIN_FORGOT_PASSWORD");
                break;
            }

            // Updated only after a real swap; calls for the layout already shown leave it, and the
            // analytics timing, untouched.
            currentScreenID = layoutResID;

            analyticsStartFinishScreen(true);
        }

        supportInvalidateOptionsMenu();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Maps currentScreenID to a pair of event names; password_reset and 0 map to none, so they
     * produce no events. With start true the start event begins timing; with start false that
     * timed event is ended and the finish event is logged once.
     */
    private void analyticsStartFinishScreen(boolean start) {
        String startAction = null;
        String endAction = null;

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

        if (start && startAction != null) {
            Analytics.startTimedEvent(startAction);
        } else if (startAction != null && endAction != null) {
            Analytics.endTimedEvent(startAction);
            Analytics.logEvent(endAction);
        }
    }

    /**
     * Wires the reset button. A non-empty, valid email triggers romeo.resetPassword in the
     * background behind a progress dialog. Success reruns proceed() and logs the sent event;
     * failure shows the not-found error. An invalid email shows the invalid-email error without
     * contacting the server.
     */
    private void showPasswordRecovery() {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.password_reset_title);
        final EditText emailEdit = (EditText) findViewById(R.id.emailEdit);
    	emailEdit.requestFocus();
        Button resetButton = (Button) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is read at click time, so the email used is whatever was typed when
                // the button was pressed.
                final String email = emailEdit.getText().toString();

                    if (email != null
                            && email.length() != 0 && JulietUtilities.validateEmail(email)) {
                	
                        Bundle dialogBundle = new Bundle();
                        dialogBundle.putString("message", getResources().getString(R.string.password_reset_dialog_resetting));
                        showDialog(0, dialogBundle);

                        new AsyncTask<Void, Void, JulietResponse>() {

                            @Override
                            protected void onPostExecute(JulietResponse result) {
                                super.onPostExecute(result);

                                // The dialog is removed before the result is handled so that the
                                // error dialog or the next screen is not covered by it.
                                if (currentDialog != null
                                        && currentDialog.isShowing()) {
                                    if (currentDialog != null
                                            && currentDialog.isShowing()) {
                                        removeDialog(0);
                                    }
                                }

                                if (result.didSucceed()) {
                                    proceed();
                            		Analytics.logEvent("ONBOARDING_SIGNIN_FORGOT_PASSWORD_SENT");
                                } else {
                                    JulietUtilities
                                            .showError(
                                                    context,
                                                    getResources()
                                                            .getString(
                                                                    R.string.password_reset_reset_failed),
                                                    getResources()
                                                            .getString(
                                                                    R.string.password_reset_email_not_found));
                                }
                            }

                            @Override
                            protected JulietResponse doInBackground(
                                    Void... params) {
                                JulietResponse response = romeo
                                        .resetPassword(email);
                                return response;
                            }

                        }.execute();
                    } else {
                        JulietUtilities
                                .showError(
                                        context,
                                        getResources()
                                                .getString(
                                                        R.string.signup_invalid_email),
                                        getResources()
                                                .getString(
                                                        R.string.signup_invalid_email_msg));
                    }
            }
        });
    }

    /**
     * Sets up the invite screen. The thumbnail comes from one of three sources: a bitmap cached by
     * onActivityResult, a background thumbnail of the video path stored on the user, or nothing,
     * in which case the play button is hidden.
     */
    private void showSendInvite() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.invite_title);
        final EditText emailText = (EditText) findViewById(R.id.emailEdit);
        Button invite = (Button) findViewById(R.id.inviteButton);
        invite.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                invite(emailText.getText().toString().trim(), inviteVideoUrl);
            }
        });

        invitePlayButton = (ImageView) findViewById(R.id.playButton);
        inviteVideo = (ImageView) findViewById(R.id.inviteVideo);
        // Reloaded from the user on every showing, so a recording saved by onActivityResult or a
        // successful invite is picked up again after a screen swap.
        inviteVideoUrl = user.lastInviteLocalVideo;

        if (inviteVideoBitmap != null) {
            inviteVideo.setImageBitmap(inviteVideoBitmap);
            invitePlayButton.setVisibility(View.VISIBLE);
        } else if (inviteVideoUrl != null) {
            invitePlayButton.setVisibility(View.INVISIBLE);
            // The views and path are passed as execute arguments and kept in fields because
            // onPostExecute needs them on the UI thread after the background work ends.
            new AsyncTask<Object, Void, Bitmap>() {

                private ImageView imageView = null;
                private String imageUrl = null;
                private ImageView playButton = null;

                @Override
                protected Bitmap doInBackground(Object... params) {
                    imageView = (ImageView) params[0];
                    imageUrl = (String) params[1];
                    playButton = (ImageView) params[2];
                    Bitmap map = null;
                    if (imageUrl != null) {
                        map = (ThumbnailUtils.createVideoThumbnail(imageUrl,
                                MediaStore.Video.Thumbnails.MINI_KIND));

                        if (map != null) {
                            // Target diameter is 150 dp converted to pixels; at a density of 2.0
                            // that is 300 px.
                            int width = (int) (150 * getResources()
                                    .getDisplayMetrics().density);
                            map = JulietUtilities.getLargestCircleBitmap(map,
                                    width);
                        }
                    }
                    return map;
                }

                @Override
                protected void onPostExecute(final Bitmap result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        imageView.setImageBitmap(result);
                        playButton.setVisibility(View.VISIBLE);
                    } else {
                        imageView
                                .setBackgroundResource(R.drawable.onboard_video_none);
                        playButton.setVisibility(View.INVISIBLE);
                    }
                    // onPostExecute runs after showSendInvite has returned, so this listener
                    // replaces the one set below, and it plays the path captured when the task
                    // started.
                    imageView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final CharSequence[] items = {
                                    getResources().getString(
                                            R.string.invite_play_video),
                                    getResources().getString(
                                            R.string.invite_rerecord_video) };
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.invite_video_title);
                            builder.setItems(items,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int item) {
                                            // Item 0 plays the video in JulietVideoActivity; item
                                            // 1 records a new one, which replaces the stored path
                                            // in onActivityResult.
                                            if (item == 0) {
                                                Intent intent = new Intent(
                                                        context,
                                                        JulietVideoActivity.class);
                                                intent.putExtra("url", imageUrl);
                                                startActivity(intent);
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

            }.execute(inviteVideo, inviteVideoUrl, invitePlayButton);
        } else {
            invitePlayButton.setVisibility(View.INVISIBLE);
        }

        // With a video already chosen, a tap offers play or re-record; without one, a tap goes
        // straight to recording.
        inviteVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (inviteVideoUrl != null) {
                    final CharSequence[] items = {
                            getResources().getString(
                                    R.string.invite_play_video),
                            getResources().getString(
                                    R.string.invite_rerecord_video) };
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.invite_video_title);
                    builder.setItems(items,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int item) {
                                    if (item == 0) {
                                        Intent intent = new Intent(context,
                                                JulietVideoActivity.class);
                                        intent.putExtra("url", inviteVideoUrl);
                                        startActivity(intent);
                                    } else if (item == 1) {
                                        takeInviteVideo();
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    takeInviteVideo();
                }
            }
        });
    }

    /**
     * Asks the system camera for a clip of at most 10 seconds; an EXTRA_VIDEO_QUALITY of 0 selects
     * the low-quality setting. The result arrives in onActivityResult under TAKE_VIDEO.
     */
    private void takeInviteVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(intent, TAKE_VIDEO);
    }

    /**
     * Shows the first pending invitation and wires accept and decline. The inviter's video is
     * cached as <userID>.mp4 in the external files directory, with its thumbnail saved beside it
     * under the same name plus "thumb". proceed() only routes here when the pool has at least one
     * entry.
     */
    private void showInvitation() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.invitation_title);
        final User invitation = user.getInvitePool().get(0);



        TextView inviteName = (TextView) findViewById(R.id.inviteName);
        // The inviter's name is wrapped in bold, coloured HTML and passed as the first format
        // argument; the user id is the second.
        if(invitation != null){
            inviteName.setText(Html
                .fromHtml(getResources()
                        .getString(
                                R.string.invitation_description,
                                "<b><font color='#197396'>"
                                        + invitation.name
                                        + "</font></b>", invitation.userID)));        	
        	
        }
        
        final ImageView info = (ImageView) findViewById(R.id.info);
        final TextView infoText = (TextView) findViewById(R.id.infoText);
        final ImageView invitationPlayButton = (ImageView) findViewById(R.id.invitationPlayButton);
        invitationPlayButton.setVisibility(View.INVISIBLE);
        final ImageView photoView = (ImageView) findViewById(R.id.invitationPhoto);
        // The cached copy is reused when present; otherwise the video is downloaded first. Either
        // task sets the final thumbnail and play-button state when it completes.
        if (invitation.invitationVideo != null) {
            File folder = getExternalFilesDir(null);
            final String localPath = folder.getAbsolutePath()
                    + File.separator + invitation.userID + ".mp4";
            File localFile = new File(localPath);
            if (localFile.exists()) {
                // The background step only stores the view; the cached thumbnail is read and
                // circle-cropped in onPostExecute on the UI thread.
                new AsyncTask<Object, Void, Void>() {

                    private ImageView imageView = null;

                    @Override
                    protected Void doInBackground(Object... params) {
                        imageView = (ImageView) params[0];
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        super.onPostExecute(result);
						// Reads the thumbnail saved beside the video by the download branch below;
						// 300 is passed through to getBitmapFromFile unchanged.
						Bitmap map = JulietUtilities
								.getBitmapFromFile(
										localPath + "thumb",
										300);
						if (map != null) {
							int width = (int) (150 * getResources()
									.getDisplayMetrics().density);
							Bitmap circleThumb = JulietUtilities
									.getLargestCircleBitmap(map, width);
							imageView.setImageBitmap(circleThumb);
							invitationPlayButton.setVisibility(View.VISIBLE);
						} else {
							imageView
									.setBackgroundResource(R.drawable.onboard_video_none);
							invitationPlayButton.setVisibility(View.INVISIBLE);
						}
                        imageView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Playback uses the local copy, never the remote address.
                                Intent intent = new Intent(context,
                                        JulietVideoActivity.class);
                                intent.putExtra("url", localPath);
                                startActivity(intent);
                                Analytics.logEvent("ONBOARDING_COUPLEUP_VIDEO");
                            }
                        });
                    }
                }.execute(photoView);
            } else {
                // Downloads the invitation video into localPath and then builds and saves a
                // thumbnail, showing a loading label until it finishes.
                new AsyncTask<Object, Void, Bitmap>() {

                    private ImageView imageView = null;
                    private String localPath = null;
                    private TextView invitationLoading = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        invitationLoading = ((TextView) findViewById(R.id.invitationLoading));
                        invitationLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Bitmap doInBackground(Object... params) {
                        imageView = (ImageView) params[0];
                        localPath = (String) params[1];
                        // The remote address is read from the invitation captured when the screen
                        // was built.
                        final String remotePath = invitation
                                .invitationVideo;

                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            is = (InputStream) new URL(remotePath)
                                    .getContent();

                            int read = 0;
                            byte[] buf = new byte[1024];
                            fos = new FileOutputStream(
                                    localPath);
                            int total = 0;
                            // After the first 20 KB (20 * 1024 = 20480 bytes), every further chunk
                            // is flushed. A failed download is logged and its partial file deleted;
                            // the thumbnail step below still runs.
                            while ((read = is.read(buf)) > 0) {
                                total += read;
                                fos.write(buf, 0, read);
                                if (total > 20 * 1024) {
                                    fos.flush();
                                }
                            }
                            fos.close();
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeQuietly(fos);
                            new File(localPath).delete();
                        } finally {
                            closeQuietly(fos);
                            closeQuietly(is);
                        }
                        Bitmap map = null;
                        // A thumbnail is made and saved only when no "thumb" file exists yet; if
                        // one is already there, null is returned and the placeholder state is
                        // kept.
                        File file = new File(localPath + "thumb");
                        if (!file.exists()) {
                            try {
                                // The local copy is tried first; if it gives no frame, for example
                                // after a failed download, the remote address is tried directly.
                                map = ThumbnailUtils.createVideoThumbnail(
                                        localPath,
                                        MediaStore.Video.Thumbnails.MINI_KIND);
                                if (map == null) {
                                    map = ThumbnailUtils
                                            .createVideoThumbnail(
                                                    remotePath,
                                                    MediaStore.Video.Thumbnails.MINI_KIND);
                                }
                                if (map != null) {
                                	// Saving the thumbnail as PNG lets later showings take the
                                	// cached branch above. PNG is lossless, so the quality value
                                	// of 100 has no effect.
                                	FileOutputStream out = new FileOutputStream(
											localPath + "thumb");
	                                map.compress(Bitmap.CompressFormat.PNG, 100, out);
	                                out.flush();
	                                out.close();
                                    // Circle diameter is 150 dp in pixels, the same size as the
                                    // invite screen thumbnail.
                                    int width = (int) (150 * getResources()
                                            .getDisplayMetrics().density);
                                    return JulietUtilities
                                            .getLargestCircleBitmap(map, width);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Bitmap result) {
                        if (result != null) {
                            imageView.setImageBitmap(result);
                            invitationPlayButton.setVisibility(View.VISIBLE);
                            info.setVisibility(View.VISIBLE);
                            infoText.setVisibility(View.VISIBLE);
                        } else {
                            imageView
                                    .setBackgroundResource(R.drawable.onboard_video_none);
                            invitationPlayButton.setVisibility(View.INVISIBLE);
                            info.setVisibility(View.INVISIBLE);
                            infoText.setVisibility(View.INVISIBLE);
                        }

                        imageView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context,
                                        JulietVideoActivity.class);
                                intent.putExtra("url", localPath);
                                startActivity(intent);
                                Analytics.logEvent("ONBOARDING_COUPLEUP_VIDEO");
                            }
                        });
                        // The loading label is hidden whatever the outcome, and proceed() then
                        // reruns routing in case polling changed the user while the download ran.
                        invitationLoading.setVisibility(View.INVISIBLE);
                        super.onPostExecute(result);
                        proceed();
                    }

                }.execute(photoView, localPath);
            }
            // These run right after either task is started, so the placeholder state shows until
            // that task's onPostExecute overrides it.
            photoView.setBackgroundResource(R.drawable.onboard_video_none);
            invitationPlayButton.setVisibility(View.INVISIBLE);
            info.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
        } else {
            photoView.setBackgroundResource(R.drawable.onboard_video_none);
            invitationPlayButton.setVisibility(View.INVISIBLE);
            info.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
        }
        // Accepting calls romeo.pair with no video and the inviter's user id. On success proceed()
        // reruns, which leads to the timeline once the user object reports the pair.
        Button accept = (Button) findViewById(R.id.acceptButton);
        // Set up button listeners
        accept.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (invitation != null) {
                    Bundle dialogBundle = new Bundle();
                    dialogBundle
                            .putString(
                                    "message",
                                    getResources()
                                            .getString(
                                                    R.string.invitation_dialog_accepting));
                    showDialog(0, dialogBundle);

                    new AsyncTask<Void, Void, JulietResponse>() {

                        @Override
                        protected void onPostExecute(JulietResponse result) {
                            super.onPostExecute(result);
                            if (currentDialog != null
                                    && currentDialog.isShowing()) {
                                if (currentDialog != null
                                        && currentDialog.isShowing()) {
                                    removeDialog(0);
                                }
                            }

                            if (result.didSucceed()) {
                                proceed();
                                Analytics.logEvent("ONBOARDING_COUPLEUP_ACCEPT");
                            } else {
                                JulietUtilities
                                        .showError(
                                                context,
                                                getResources()
                                                        .getString(
                                                                R.string.invitation_accept_failed),
                                                result.getErrorMessage());
                            }
                        }

                        @Override
                        protected JulietResponse doInBackground(Void... params) {
                            JulietResponse response = romeo.pair(null,
                                    invitation.userID);
                            return response;
                        }

                    }.execute();
                }
            }
        });

        // Declining calls romeo.ignorePair for the inviter. On success proceed() picks the next
        // screen, such as the next invitation in the pool or the invite screen.
        Button decline = (Button) findViewById(R.id.declineButton);
        decline.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (invitation != null) {
                    Bundle dialogBundle = new Bundle();
                    dialogBundle
                            .putString(
                                    "message",
                                    getResources()
                                            .getString(
                                                    R.string.invitation_dialog_ignoring));
                    showDialog(0, dialogBundle);

                    new AsyncTask<Void, Void, JulietResponse>() {

                        @Override
                        protected void onPostExecute(JulietResponse result) {
                            super.onPostExecute(result);
                            if (currentDialog != null
                                    && currentDialog.isShowing()) {
                                removeDialog(0);
                            }

                            if (result.didSucceed()) {
                                proceed();
                                Analytics.logEvent("ONBOARDING_COUPLEUP_DECLINE");
                            } else {
                                JulietUtilities
                                        .showError(
                                                context,
                                                getResources()
                                                        .getString(
                                                                R.string.invitation_ignore_failed),
                                                result.getErrorMessage());
                            }
                        }

                        @Override
                        protected JulietResponse doInBackground(Void... params) {
                            JulietResponse response = romeo
                                    .ignorePair(invitation.userID);
                            return response;
                        }

                    }.execute();
                }
            }
        });
    }

    /**
     * Sets up the waiting screen. An SMS button composes a prefilled message, a cancel button
     * withdraws the invite, and the partner's email is shown. The invite video preview comes from
     * a local copy if there is one, or from a download of lastInviteVideo.
     */
    private void showWaitForAccept() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.wait_for_partner_title);

        Button sms = (Button) findViewById(R.id.smsButton);
        sms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An "sms:" URI with no recipient plus an "sms_body" extra opens a messaging app
                // with only the text filled in. resolveActivity returns null when no app can
                // handle it, and a plain dialog is shown instead.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", getResources().getString(
                        R.string.wait_for_partner_sms_body));
                ComponentName activityName = sendIntent
                        .resolveActivity(getPackageManager());
                if (activityName != null) {
                    startActivity(sendIntent);
                    Analytics.logEvent("ONBOARDING_WAIT_SMS");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(JulietActivity.this);
                    builder.setTitle(R.string.sms);
                    builder.setMessage(R.string.wait_for_partner_sms_unavailable);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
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
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Withdrawing goes through cancelInvite, which shows its own progress dialog and
                // reruns proceed() on success.
                cancelInvite();
                Analytics.logEvent("ONBOARDING_WAIT_CANCEL");
            }
        });

        String lastInvite = user.lastInvite;
        TextView inviteInfo = (TextView) findViewById(R.id.inviteInfo);
        // The invited address is wrapped in bold, coloured HTML inside the description string.
        inviteInfo.setText(Html.fromHtml(getResources().getString(
                R.string.wait_for_partner_description,"<b><font color='#197396'>"+ lastInvite+"</font></b>" )));
        
        final ImageView info = (ImageView) findViewById(R.id.info);
        final TextView infoText = (TextView) findViewById(R.id.infoText); 
        final ImageView inviteVideo = (ImageView) findViewById(R.id.inviteVideo);
        final ImageView invitePlayButton = (ImageView) findViewById(R.id.playButton);
        invitePlayButton.setVisibility(View.INVISIBLE);
        final String lastInviteLocalVideo = user.lastInviteLocalVideo;
        final String lastInviteVideo = user.lastInviteVideo;

        // With no local copy, the remote video is downloaded to a random UUID-named .mp4 file, and
        // its path is stored in user.lastInviteLocalVideo so the next showing takes the local
        // branch.
        if (lastInviteLocalVideo == null) {
        	
            new AsyncTask<Void, Void, Bitmap>() {
    			private TextView invitationLoading = null;
            	
                @Override
				protected void onPreExecute() {
					super.onPreExecute();
			        invitationLoading = ((TextView) findViewById(R.id.inviteLoading));
			        invitationLoading.setVisibility(View.VISIBLE);
			        invitePlayButton.setVisibility(View.INVISIBLE);
				}

				@Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        inviteVideo.setImageBitmap(result);
                        invitePlayButton.setVisibility(View.VISIBLE);
                        info.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.VISIBLE);
                    } else {
                        invitePlayButton.setVisibility(View.INVISIBLE);
                        info.setVisibility(View.INVISIBLE);
                        infoText.setVisibility(View.INVISIBLE);
                    }
                    // GONE rather than INVISIBLE, so the label no longer takes up space once
                    // loading ends.
                    invitationLoading.setVisibility(View.GONE);
                }

                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = (InputStream) new URL(lastInviteVideo)
                                .getContent();
                        int read = 0;
                        byte[] buf = new byte[1024];
                        File filesDir = context.getExternalFilesDir(null);
                        // A random UUID file name keeps each download in its own file.
                        String uuid = UUID.randomUUID().toString();
                        final File localFile = new File(filesDir
                                .getAbsolutePath() + File.separator + uuid
                                + ".mp4");
                        fos = new FileOutputStream(localFile);
                        int total = 0;
                        while ((read = is.read(buf)) > 0) {
                            total += read;
                            fos.write(buf, 0, read);
                            if (total > 20 * 1024) {
                                fos.flush();
                            }
                        }
                        fos.close();
                        is.close();

                        user.lastInviteLocalVideo = localFile
                                .getAbsolutePath();
                        inviteVideo.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context,
                                        JulietVideoActivity.class);
                                intent.putExtra("url",
                                        localFile.getAbsolutePath());
                                startActivity(intent);
                                Analytics
                                        .logEvent("ONBOARDING_WAIT_VIDEO");
                            }
                        });

                        Bitmap map = (ThumbnailUtils.createVideoThumbnail(
                                localFile.getAbsolutePath(),
                                MediaStore.Video.Thumbnails.MINI_KIND));
                        // Thumbnails on this screen are 200 dp across; at density 1.5 that is 300
                        // px.
                        int width = (int) (200 * getResources()
                                .getDisplayMetrics().density);
                        bitmap = JulietUtilities.getLargestCircleBitmap(map,
                                width);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(fos);
                        closeQuietly(is);
                    }
                    return bitmap;
                }

            }.execute();
        } else {
            // With a local copy present, the thumbnail is built directly in this method rather
            // than in a background task.
            final int width = (int) (200 * getResources().getDisplayMetrics().density);
            Bitmap map = (ThumbnailUtils
                    .createVideoThumbnail(lastInviteLocalVideo,
                            MediaStore.Video.Thumbnails.MINI_KIND));
            Bitmap scaled = JulietUtilities.getLargestCircleBitmap(map, width);
            if (scaled != null) {
                inviteVideo.setImageBitmap(scaled);
                invitePlayButton.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.VISIBLE);
            } else {
                invitePlayButton.setVisibility(View.INVISIBLE);
                info.setVisibility(View.INVISIBLE);
                infoText.setVisibility(View.INVISIBLE);
            }

            inviteVideo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            JulietVideoActivity.class);
                    intent.putExtra("url", lastInviteLocalVideo);
                    startActivity(intent);
                    Analytics.logEvent("ONBOARDING_WAIT_VIDEO");
                }
            });
        }
    }

    /**
     * Sets up the sign-in form. The email is prefilled with lastActiveUserID when one is stored.
     * Enter in the password field and the sign-in button both call login(), and the recover link
     * opens password_reset.
     */
    private void showSigninContent() {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.signin);

        user = User.getInstance(context);
        String lastActiveUserID = preferences.getString("lastActiveUserID",
                null);
        final EditText emailText = (EditText) findViewById(R.id.emailEdit);
        final EditText passwordText = (EditText) findViewById(R.id.passwordEdit);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);

        passwordText.setOnKeyListener(new OnKeyListener() {
            // Fires only on the key-up of a non-repeated Enter. Returning false lets the key event
            // continue to normal handling.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getRepeatCount() == 0)) {
                    // Perform action on key press
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden for both fields before login opens its progress
                    // dialog.
                    imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                    login(emailText.getText().toString(), passwordText.getText()
                            .toString());
                }
                return false;
            }
        });

        if (lastActiveUserID != null) {
            emailText.setText(lastActiveUserID);
        }

        Button next = (Button) findViewById(R.id.signinButton);
        next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                login(emailText.getText().toString(), passwordText.getText()
                        .toString());
            }
        });
        
        TextView recoverPassword = (TextView) findViewById(R.id.recoverPassword);
        recoverPassword.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showScreenContent(R.layout.password_reset);
			}        	
        });

        // Matches the form's layout direction to the current orientation; onConfigurationChanged
        // applies the same rule on rotation.
        LinearLayout orientationLayout = (LinearLayout) findViewById(R.id.orientationLayout);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            orientationLayout.setOrientation(LinearLayout.HORIZONTAL);

        } else {
            orientationLayout.setOrientation(LinearLayout.VERTICAL);

        }
    }

    /**
     * Sets up the signup form: scrolling a focused field into view, submitting on Enter, toggling
     * the gender buttons, restoring and choosing the profile photo, and matching the layout to the
     * orientation.
     */
    private void showSignupContent() {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.signup);
        final ScrollView contentScroll = (ScrollView) findViewById(R.id.scrollView);
        final EditText nameText = (EditText) findViewById(R.id.nameEdit);
        final EditText emailText = (EditText) findViewById(R.id.emailEdit);
        final EditText passwordText = (EditText) findViewById(R.id.passwordEdit);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);

        // On focus, the scroll view is pushed by 10000 px after 300 ms; ScrollView clamps the
        // scroll to its content, so this lands at the bottom. The delay defers the scroll until
        // after the focus change has been handled.
        View.OnFocusChangeListener scrollDownListener = new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (contentScroll != null) {
                        contentScroll.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                contentScroll.scrollBy(0, 10000);
                            }
                        }, 300);

                    }
                }
            }
        };

        nameText.setOnFocusChangeListener(scrollDownListener);
        emailText.setOnFocusChangeListener(scrollDownListener);
        passwordText.setOnFocusChangeListener(scrollDownListener);

        // Enter on the password field submits the whole form through signup(), which does its own
        // field checks.
        passwordText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getRepeatCount() == 0)) {
                    // Perform action on key press
                    signup(nameText.getText().toString(), emailText.getText()
                            .toString(), passwordText.getText().toString());
                }
                return false;
            }
        });

        Trace.d(TAG, "The selected gender is "+ selectedGender);
        final Button male = (Button) findViewById(R.id.male);
        final Button female =  (Button) findViewById(R.id.female);
        // The two buttons act like a radio pair that can be cleared. Example: male unselected →
        // gender "M", male selected, female cleared; tapping male again → "_" and neither button
        // selected.
        male.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelected = male.isSelected();
                if(isSelected){
                	selectedGender = "_";
                }else{
                	selectedGender = "M";
                }
                male.setSelected(!isSelected);
                female.setSelected(false);
                Trace.d(TAG, "The selected gender is "+ selectedGender);
                Analytics.logEvent("ONBOARDING_SIGNUP_GENDER");
            }
        });

        female.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	boolean isSelected = female.isSelected();
                if(isSelected){
                	selectedGender = "_";
                }else{
                	selectedGender = "F";
                }
                female.setSelected(!isSelected);
                male.setSelected(false);
                Trace.d(TAG, "The selected gender is "+ selectedGender);
                Analytics.logEvent("ONBOARDING_SIGNUP_GENDER");
            }
        });
        
		// The preview bitmap survives layout swaps in signupPhotoBitmap and is put back here.
		signupPhoto = (ImageView) findViewById(R.id.signupPhoto);
		if (signupPhotoBitmap != null) {
			signupPhoto.setImageBitmap(signupPhotoBitmap);
		}

		signupPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

        LinearLayout orientationLayout = (LinearLayout) findViewById(R.id.orientationLayout);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            orientationLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Always uses the fixed file "tempNewFile" in the external files directory, so each capture
     * overwrites the last. The path goes to CameraActivity as "output" and is kept for
     * onActivityResult.
     */
    private void takePhoto() {
        File imageFile = null;
        File folder = getExternalFilesDir(null);
        imageFile = new File(folder.getAbsolutePath() + File.separator
                + "tempNewFile");
        externalSignupPhotoPath = imageFile.getAbsolutePath();
        startActivityForResult(
                new Intent(this, CameraActivity.class).putExtra("output",
                        externalSignupPhotoPath).putExtra(
                        "pictureShowSecret", false), GET_PICTURE);
    }

    /**
     * Clears all invite state, deletes the cached invitation video of the partner (the
     * <userID>.mp4 written by showInvitation), then opens TimelineActivity in a new task. finish()
     * removes this activity so Back does not return to onboarding.
     */
    private void showTimeline() {
        inviteVideoBitmap = null;
        inviteVideoUrl = null;
        user.lastInviteLocalVideo = null;
        User other = user.other;
        File folder = getExternalFilesDir(null);
        if (other != null && folder != null) {
            String localPath = folder.getAbsolutePath() + File.separator
                    + other.userID + ".mp4";
            File localFile = new File(localPath);
            if (localFile.exists()) {
                localFile.delete();
            }
        }

        Intent intent = new Intent(this, TimelineActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customStartActivity(intent);

        finish();
    }

    /**
     * Sends the invite behind a progress dialog. On success the video path is copied onto the user
     * before proceed() runs, so the waiting screen finds the local copy, and the invite is logged
     * with a Video Yes/No parameter.
     */
    private void invite_internal(final String email, final String inviteVideoUrl) {
        Trace.d(TAG, "Inviting.");

        Bundle dialogBundle = new Bundle();
        dialogBundle
                .putString("message", getResources().getString(R.string.invite_dialog_inviting));
        showDialog(0, dialogBundle);

        new AsyncTask<Void, Void, JulietResponse>() {

            @Override
            protected void onPostExecute(JulietResponse result) {
                super.onPostExecute(result);
                if (currentDialog != null && currentDialog.isShowing()) {
                    removeDialog(0);
                }

                if (result.didSucceed()) {
                    user.lastInviteLocalVideo = inviteVideoUrl;
                    proceed();
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("Video", (inviteVideoUrl != null) ? "Yes"
                            : "No");
                    Analytics.logEvent("ONBOARDING_INVITE_INVITE",
                            parameters);
                } else {
                    JulietUtilities.showError(
                            context,
                            getResources().getString(R.string.invite_failed),
                            result.getErrorMessage());
                }
            }

            @Override
            protected JulietResponse doInBackground(Void... params) {
                JulietResponse response = romeo.pair(inviteVideoUrl, email);
                return response;
            }

        }.execute();
    }

    /**
     * MailCheck returns "ok" (case-insensitive) for an accepted address, another string as a
     * suggested correction, or null. The first and last cases go straight to format validation; a
     * suggestion opens the correction dialog first.
     */
    public void invite(String email, final String inviteVideoUrl) {

        String suggestedEmail = MailCheck.mailCheck(email);

        if (suggestedEmail != null && suggestedEmail.equalsIgnoreCase("ok")) {
            inviteValidEmailCheck(email, inviteVideoUrl);

        } else if (suggestedEmail != null) {

            showInviteAutoCorrection(suggestedEmail, email, inviteVideoUrl);

        } else {
            inviteValidEmailCheck(email, inviteVideoUrl);
        }

    }

    /**
     * Removes the push registration and logs out on the server in the background. The UI cleanup
     * in onPostExecute runs whether or not the logout succeeded: polling stops, invite state and
     * notifications are cleared, the user is marked logged out, and signin is shown.
     */
    private void logout() {

        Bundle dialogBundle = new Bundle();
        dialogBundle
                .putString("message", getResources().getString(R.string.signing_out));
        showDialog(0, dialogBundle);

        new AsyncTask<Void, Void, JulietResponse>() {

            @Override
            protected void onPostExecute(JulietResponse result) {
                super.onPostExecute(result);
                if (currentDialog != null && currentDialog.isShowing()) {
                    removeDialog(0);
                }

                if (pollingIntent != null) {
                    stopService(pollingIntent);
                    pollingIntent = null;
                }

                inviteVideoBitmap = null;
                inviteVideoUrl = null;

                if (inviteVideo != null) {
                    inviteVideo.setImageResource(R.drawable.onboard_video_invite);
                }

                Core.getNotificationManager().clearAllNotifications(JulietActivity.this);

                user.setLoggedIn(false);
                // The singleton is fetched again after being marked logged out, so the routing
                // below sees the current state.
                user = User.getInstance(context);
                showScreenContent(R.layout.signin);
            }

            @Override
            protected JulietResponse doInBackground(Void... params) {
                romeo.removePushRegistrationIfNeeded();
                JulietResponse response = romeo.logout();
                return response;
            }

        }.execute();

    }

    /**
     * A missing or malformed email opens a dialog that still lets the user continue. An empty
     * password is a hard error. Only when both pass does the login start directly.
     */
    private void login(final String email, final String password) {

        if (email == null
                || email.length() == 0 || !JulietUtilities.validateEmail(email)) {

            showLoginEmailCorrection(email, password);

        } else if (password == null || password.length() == 0) {
            JulietUtilities
                    .showError(
                            context,
                            getResources().getString(R.string.signup_no_password),
                            getResources().getString(R.string.signup_no_password_msg));
        } else {
            loginValidEmailCheck(email, password);
        }
    }

    /**
     * Logs in without checking the email again: callers either validated it or the user chose
     * Continue in the correction dialog. On success any pending signup photo is dropped before
     * proceed() routes onward.
     */
    public void loginValidEmailCheck(final String email, final String password) {
        Trace.d(TAG, "Logging in.");

        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("message", getResources().getString(R.string.login_dialog_logging_in));
        showDialog(0, dialogBundle);

        new AsyncTask<Void, Void, JulietResponse>() {

            @Override
            protected void onPostExecute(JulietResponse result) {
                super.onPostExecute(result);
                if (currentDialog != null && currentDialog.isShowing()) {
                    removeDialog(0);
                }

                if (result.didSucceed()) {

                    // A photo chosen on the signup form belongs to a new account, so it is
                    // discarded when an existing account signs in.
                    signupPhotoBitmap = null;
                    profilePhoto = null;
                    if (signupPhoto != null) {
                        signupPhoto.setImageBitmap(null);
                    }

                    proceed();
                    Analytics.logEvent("ONBOARDING_SIGNIN_SIGNIN");
                } else {
                    JulietUtilities.showError(
                            context,
                            getResources().getString(R.string.login_failed),
                            result.getErrorMessage());
                }
            }

            @Override
            protected JulietResponse doInBackground(Void... params) {
            	
                JulietResponse result = romeo.login(email, password);
                return result;
            }

        }.execute();
    }

    /**
     * Lets the user override the format check: Continue calls loginValidEmailCheck with the email
     * as typed, and Cancel just closes. Outside touches do not dismiss it.
     */
    private void showLoginEmailCorrection(final String email,
            final String password) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signup_invalid_email);
        builder.setMessage(R.string.signup_invalid_email_msg);
        builder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginValidEmailCheck(email, password);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Checks run in the order name, password, email, so the first problem found is the only one
     * reported. The email then goes through MailCheck as in invite().
     */
    public void signup(final String name, final String email,
            final String password) {

        if (name == null || name.length() == 0) {
            JulietUtilities.showError(
                    context,
                    getResources().getString(R.string.signup_no_name),
                    getResources().getString(R.string.signup_no_name_msg));
        } else if (password == null || password.length() == 0) {

            JulietUtilities
                    .showError(
                            context,
                            getResources().getString(
                                    R.string.signup_no_password),
                            getResources().getString(
                                    R.string.signup_no_password_msg));
        } else {

            String suggestedEmail = MailCheck.mailCheck(email);
            if (suggestedEmail != null && suggestedEmail.equalsIgnoreCase("ok")) {
                signupValidEmailCheck(email, name, password);

            } else if (suggestedEmail != null) {

                showAutoCorrection(name, password, suggestedEmail, email);

            } else {
                signupValidEmailCheck(email, name, password);

            }
        }
    }

    /**
     * Accept writes the suggestion into the email field and signs up with it; Ignore keeps the
     * typed address; Cancel and back both reach the cancel listener. Each path records its outcome
     * in the shared parameters map and logs one event. Format validation still runs after Accept
     * or Ignore.
     */
    private void showAutoCorrection(final String name, final String password,
            final String suggestedEmail, final String email) {
        final HashMap<String, String> parameters = new HashMap<String, String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signup_email_autocorrect_title);
        builder.setMessage(getResources().getString(R.string.signup_email_autocorrect_suggest, suggestedEmail));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText emailText = (EditText) findViewById(R.id.emailEdit);
                if (emailText != null) {
                    emailText.setText(suggestedEmail);
                }

                signupValidEmailCheck(suggestedEmail, name, password);
                parameters.put("Suggest", "Accepted");
                Analytics.logEvent("ONBOARDING_SIGNUP_EMAIL_CORRECTION_SUGGEST",
                        parameters);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.signup_email_autocorrect_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signupValidEmailCheck(email, name, password);
                parameters.put("Suggest", "Ignored");
                Analytics.logEvent("ONBOARDING_SIGNUP_EMAIL_CORRECTION_SUGGEST",
                        parameters);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                parameters.put("Suggest", "Canceled");
                Analytics.logEvent("ONBOARDING_SIGNUP_EMAIL_CORRECTION_SUGGEST",
                        parameters);
            }
        });
        dialog.show();

    }

    /**
     * Same three-way choice as the signup version, but the chosen address goes to
     * inviteValidEmailCheck with the pending video path.
     */
    private void showInviteAutoCorrection(final String suggestedEmail,
            final String email, final String inviteVideoUrl) {
        final HashMap<String, String> parameters = new HashMap<String, String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signup_email_autocorrect_title);
        builder.setMessage(getResources().getString(R.string.signup_email_autocorrect_suggest,
                suggestedEmail));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText emailText = (EditText) findViewById(R.id.emailEdit);
                if (emailText != null) {
                    emailText.setText(suggestedEmail);
                }

                inviteValidEmailCheck(suggestedEmail, inviteVideoUrl);
                parameters.put("Suggest", "Accepted");
                Analytics.logEvent("ONBOARDING_INVITE_EMAIL_CORRECTION_SUGGEST",
                        parameters);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.signup_email_autocorrect_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inviteValidEmailCheck(email, inviteVideoUrl);
                parameters.put("Suggest", "Ignored");
                Analytics.logEvent("ONBOARDING_INVITE_EMAIL_CORRECTION_SUGGEST",
                        parameters);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                parameters.put("Suggest", "Canceled");
                Analytics.logEvent("ONBOARDING_INVITE_EMAIL_CORRECTION_SUGGEST",
                        parameters);
            }
        });
        dialog.show();

    }

    /**
     * Last format check before signup; a valid email moves on to the profile photo prompt.
     */
    private void signupValidEmailCheck(final String email, final String name,
            final String password) {
        if (email == null
                || email.length() == 0 || !JulietUtilities.validateEmail(email)) {
            JulietUtilities
                    .showError(
                            context,
                            getResources().getString(R.string.signup_invalid_email),
                            getResources().getString(R.string.signup_invalid_email_msg));
        } else {
            signupPhotoCheck(name, email, password);
        }
    }

    /**
     * Last format check before the invite is sent.
     */
    private void inviteValidEmailCheck(final String email,
            final String inviteVideoUrl) {
        if (email == null
                || email.length() == 0 || !JulietUtilities.validateEmail(email)) {
            JulietUtilities
                    .showError(
                            context,
                            getResources().getString(R.string.signup_invalid_email),
                            getResources().getString(R.string.signup_invalid_email_msg));
        } else {
            invite_internal(email, inviteVideoUrl);
        }
    }

    /**
     * With a photo already chosen, signup starts at once. Otherwise the user may go on without one
     * or take one. Taking one only opens the camera, so the form has to be submitted again
     * afterwards.
     */
    private void signupPhotoCheck(final String name, final String email,
            final String password) {
        if (profilePhoto != null) {
            signup_internal(name, email, password);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profile_photo);
            builder.setMessage(R.string.signup_photo_no_photo);
            builder.setPositiveButton(R.string.signup_photo_dialog_no_photo,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            signup_internal(name, email, password);
                        }
                    });
            builder.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                @Override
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
     * Registers the account in the background behind a progress dialog. After a successful
     * registration, still in the background, it logs conversion events keyed by the SHA-1 of the
     * new userUUID, stores that hash under "_register", and starts the photo upload. The UI
     * callback then routes, sets the analytics gender and logs the signup.
     */
    private void signup_internal(final String name, final String email,
            final String password) {

        Trace.d(TAG, "inside signup internal");
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("message", getResources().getString(R.string.signup_dialog_signing_up));
        showDialog(0, dialogBundle);

        new AsyncTask<Void, Void, JulietResponse>() {

            @Override
            protected void onPostExecute(JulietResponse result) {
                super.onPostExecute(result);
                if (currentDialog != null && currentDialog.isShowing()) {
                    removeDialog(0);
                }

                if (result.didSucceed()) {

                    proceed();

                    // "M" maps to Male and "F" to Female; "_" or null (no choice) maps to Unknown.
                    boolean isMale =  (selectedGender!= null &&  selectedGender.contains("M"))? true:false;
                    boolean isFemale =  (selectedGender!= null &&  selectedGender.contains("F"))? true:false;
                    String gender = "Unknown";
                	if (isMale) gender = "Male";
                	else if (isFemale) gender = "Female";
                    Analytics.setGender(gender);

                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("Photo", profilePhoto != null ? "Yes" : "No");
                    parameters.put("Gender", gender);
                    Analytics.logEvent("ONBOARDING_SIGNUP_SIGNUP", parameters);
                    
                    // The analytics user id is set only when registration filled in a userUUID.
                    if (user.userUUID != null) {
                        Analytics.setUserId(user.userUUID);
                    }
                } else {
                    JulietUtilities.showError(
                            context,
                            getResources().getString(R.string.signup_failed),
                            result.getErrorMessage());
                }
            }

            @Override
            protected JulietResponse doInBackground(Void... params) {
                JulietResponse result = romeo.register(name, email, password, selectedGender);
                if (result.didSucceed()) {

                    // The singleton is fetched again so userUUID reflects the account just
                    // registered.
                    user = User.getInstance(context);
                    String sha1Hash = JulietUtilities.sha1Hash(user.userUUID);
                    Analytics.logConversionEvent(context, "COUPLE_ANDROID_REGISTER", "UserUUIDSHA1", sha1Hash);
                    Analytics.logConversionEvent(context, "COUPLE_REGISTER", "UserUUIDSHA1", sha1Hash);
                    
                    Preferences.getInstance(context).setString("_register", sha1Hash);
                    
                    if (profilePhoto != null) {
                        sendProfilePhoto(email, password, profilePhoto);
                    }
                }
                return result;
            }
        }.execute();
    }

    /**
     * Logs in again with the new credentials in its own task and uploads the profilePhoto field
     * only if that login succeeds. No onPostExecute is overridden, so the outcome is not shown to
     * the user.
     */
    public void sendProfilePhoto(final String email, final String password,
            final String photo) {
        new AsyncTask<Void, Void, JulietResponse>() {

            @Override
            protected JulietResponse doInBackground(Void... params) {
                JulietResponse result = romeo.login(email, password);
                if (result.didSucceed()) {
                    if (profilePhoto != null) {
                        result = romeo.sendProfilePhoto(profilePhoto);
                    }
                }
                return result;
            }

        }.execute();
    }

    /**
     * Withdraws the outstanding invite behind a progress dialog. On success the stored video state
     * is cleared before proceed() runs, so the invite screen that follows starts with no video.
     */
    public void cancelInvite() {

        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("message", getResources().getString(R.string.invite_dialog_cancelling));
        showDialog(0, dialogBundle);

        new AsyncTask<Void, Void, JulietResponse>() {

            @Override
            protected void onPostExecute(JulietResponse response) {
                super.onPostExecute(response);
                if (currentDialog != null && currentDialog.isShowing()) {
                    removeDialog(0);
                }

                if (response.didSucceed()) {
                    inviteVideoBitmap = null;
                    inviteVideoUrl = null;
                    user.lastInviteLocalVideo = null;
                    proceed();
                } else {
                    JulietUtilities.showError(
                            context,
                            getResources().getString(R.string.invite_failed),
                            response.getErrorMessage());
                }
            }

            @Override
            protected JulietResponse doInBackground(Void... params) {
                JulietResponse response = romeo.cancelPair();
                return response;
            }

        }.execute();
    }

    /**
     * Handles both capture results. GET_PICTURE rotates, squares, saves and circle-crops the
     * photo. TAKE_VIDEO copies the clip into app storage and builds its thumbnail. Cancelled
     * results and other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Trace.d(TAG, "On Activity Result " + requestCode);

        if (resultCode == RESULT_OK) {
            if (requestCode == GET_PICTURE) {
                Uri uri = null;

                try {
                    File imageFile = new File(externalSignupPhotoPath);
                    uri = Uri.fromFile(imageFile);

                    // The defaults are 200 dp, replaced by the view's measured size when known.
                    // Example: a 300×240 px view asks for a 300 px image, then circles it at 240
                    // px, the smaller side.
                    int width = (int) (200 * getResources().getDisplayMetrics().density);
                    int height = (int) (200 * getResources().getDisplayMetrics().density);
                    signupPhoto = ((ImageView) findViewById(R.id.signupPhoto));
                    if (signupPhoto != null && signupPhoto.getWidth() > 0) {
                        width = signupPhoto.getWidth();
                    }
                    if (signupPhoto != null && signupPhoto.getHeight() > 0) {
                        height = signupPhoto.getHeight();
                    }

                    Bitmap picture = JulietUtilities.getRotationAdjustedImage(
                            this, uri, width);
                    picture = JulietUtilities.getLargestSquareBitmap(picture);
                    if (width > height)
                        width = height;

                    // The squared picture, not the circle, is written to disk; that file becomes
                    // profilePhoto for upload.
                    String rotationAdjustedImagePath = JulietUtilities
                            .writeBitmapToID(this, picture, "profilePhoto");

                    Bitmap modifiedBitmap = JulietUtilities
                            .getLargestCircleBitmap(picture, width);

                    signupPhoto.setImageBitmap(modifiedBitmap);
                    signupPhotoBitmap = modifiedBitmap;

                    profilePhoto = rotationAdjustedImagePath;

                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.profile_photo);
                    builder.setMessage(R.string.profile_photo_change_error);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else if (requestCode == TAKE_VIDEO) {
                Trace.d(TAG, "Data is " + data.getData());

                FileInputStream fis = null;
                AssetFileDescriptor videoAsset = null;
                FileOutputStream fos = null;
                try {
                    videoAsset = getContentResolver()
                            .openAssetFileDescriptor(data.getData(), "r");
                    fis = videoAsset.createInputStream();
                    File filesDir = context.getExternalFilesDir(null);
                    String uuid = UUID.randomUUID().toString();
                    // The clip is copied under a random UUID name so that a re-recording never
                    // overwrites an earlier copy.
                    final File f = new File(filesDir.getAbsolutePath()
                            + File.separator + uuid + ".mp4");
                    fos = new FileOutputStream(f);
                    byte[] buf = new byte[1024];
                    int len;
                    int total = 0;
                    while ((len = fis.read(buf)) > 0) {
                        total += len;
                        fos.write(buf, 0, len);
                        if (total > 20 * 1024) {
                            fos.flush();
                        }
                    }
                    fis.close();
                    fos.close();

                    int width = (int) (200 * getResources()
                            .getDisplayMetrics().density);
                    // The thumbnail is taken from the original media file, found through its
                    // MediaStore DATA path, rather than from the copy.
                    String origFilename = getPath(data.getData());

                    Bitmap map = (ThumbnailUtils.createVideoThumbnail(
                            origFilename,
                            MediaStore.Video.Thumbnails.MINI_KIND));

                    Bitmap modifiedBitmap = JulietUtilities
                            .getLargestCircleBitmap(map, width);

                    inviteVideo = (ImageView) findViewById(R.id.inviteVideo);
                    invitePlayButton = (ImageView) findViewById(R.id.playButton);
                    // The invite views may not be on screen, for example when the recording
                    // started from the waiting screen; the bitmap and path are stored either way
                    // for the next showSendInvite.
                    if (inviteVideo != null) {
                        inviteVideo.setImageBitmap(modifiedBitmap);
                        invitePlayButton.setVisibility(View.VISIBLE);
                    } else if (invitePlayButton != null) {
                        invitePlayButton.setVisibility(View.INVISIBLE);
                    }

                    inviteVideoBitmap = modifiedBitmap;
                    inviteVideoUrl = f.getAbsolutePath();
                    user.lastInviteLocalVideo = f.getAbsolutePath();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fos);
                    closeQuietly(fis);
                    if (videoAsset != null) {
                        try {
                            videoAsset.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
     * row. The cursor is closed in finally even when the column lookup throws.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null,
                null);
        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Null-tolerant close that only logs IOException. Calling it on a stream already closed above
     * has no effect, because Closeable requires close on a closed stream to do nothing.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the signin and signup layouts have an orientation-dependent row, so only those screens
     * are re-laid out: horizontal in landscape, vertical otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentScreenID == R.layout.signup
                || currentScreenID == R.layout.signin) {

            LinearLayout orientationLayout = (LinearLayout) findViewById(R.id.orientationLayout);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                orientationLayout.setOrientation(LinearLayout.HORIZONTAL);

            } else {
                orientationLayout.setOrientation(LinearLayout.VERTICAL);

            }
        }
    }

    /**
     * Receives local broadcasts on "com.mivefen.juliet.user_updates" while the activity is
     * resumed. It reads an int extra "action": 1001 means the user object was updated and reruns
     * proceed(), and any other value is only logged.
     */
    class JulietBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getInt returns 0 when the "action" extra is missing, which falls to the default
            // branch; the extras bundle itself must be present.
            int action = intent.getExtras().getInt("action");
            Trace.d(TAG, "Received a boardcast " + action);

            switch (action) {
            case 1001:
                Trace.d(TAG, "User object updated");
                proceed();
                break;
            default:
                Trace.d(TAG, "Unknown action from polling " + action);
            }

        }
    }

    /**
     * While the activity is resumed, polls every 10 seconds (1000 × 10 ms) and asks Romeo to
     * refresh the user when logged in. It ends on interrupt or after requestStop.
     */
    class PeriodicThread extends Thread {
        private boolean stopRequested = false;

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // Checked after each sleep, so a stop requested during a sleep takes effect within
                // one 10-second cycle if no interrupt arrives.
                if (stopRequested) {
                    return;
                }

                // The singleton is read again on each tick so a logout elsewhere stops the refresh
                // calls.
                user = User.getInstance(context);
                if (user.isLoggedIn()) {
                    romeo.user();
                }
            }
        }
    }
}
