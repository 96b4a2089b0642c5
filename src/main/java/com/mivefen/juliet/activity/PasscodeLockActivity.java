/*
 * Asks for a passcode of four or more characters over a darkened background photo. Depending on
 * the "requestCode" intent extra, it checks, removes, changes or creates the passcode hash stored
 * in Preferences under "user_passcode". Each edit of the text box reaches afterTextChanged, which
 * calls checkPasscode once the text is four characters long; checkPasscode hashes the entry and
 * compares or stores it according to currentRequestCode. A change first verifies the old passcode,
 * then switches the same screen into create mode, where the new code must be typed twice. In check
 * mode the menu also offers a sign-out that clears the local login state and passcode and opens
 * onboarding.
 */
package com.mivefen.juliet.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.User;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

public class PasscodeLockActivity extends BaseActivity
implements TextWatcher, View.OnKeyListener {

	/**
	 * Request codes read from the "requestCode" intent extra; an absent extra means PASS_CREATE.
	 */
	public static final int PASS_CREATE = 0;
	public static final int PASS_CHECK = 1;
	public static final int PASS_CHANGE = 2;
	public static final int PASS_REMOVE = 3;
	/**
	 * Counts wrong entries in the check, remove and change modes; the tenth wrong entry cancels
	 * the screen.
	 */
	public int tryCount = 0;
	/**
	 * Switches from PASS_CHANGE to PASS_CREATE once the old passcode is verified.
	 */
	public int currentRequestCode = 0;
	Preferences prefs;
	TextView title;
	TextView desc;
	EditText passText;
	ImageView passcodeBackground;
	/**
	 * Hash of the first entry in create mode, kept until the confirming entry; null means the next
	 * entry is the first one.
	 */
	private String passwordHash1 = null;

	User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.passcode);

		// setup the actionbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			actionBar.setIcon(R.drawable.actionbar_logo_white);
		}

		user = User.getInstance(this);
		
		passcodeBackground = (ImageView) findViewById(R.id.passcodeBackground);
		ColorFilter colorFilter = new PorterDuffColorFilter(0xb0000000, PorterDuff.Mode.DARKEN);
		passcodeBackground.setColorFilter(colorFilter);

		final Resources r = getResources();
		final DisplayMetrics metrics = r.getDisplayMetrics();
		// Without a wallet photo URL the bundled onboarding image is used, otherwise the user's
		// stored wallet picture file; both are scaled and center-cropped to the full screen size.
		if( user.walletPhotoURL == null ) {
			Picasso.with(this).load(R.drawable.onboard_bg).resize(metrics.widthPixels, metrics.heightPixels, false).centerCrop().into(passcodeBackground);
		} else {
			String filename = MediaHelper.getFileUriForUserWalletPicture(this, user.userID);
			Picasso.with(this).load(filename).resize(metrics.widthPixels, metrics.heightPixels, false).centerCrop().into(passcodeBackground);
		}

		prefs = Preferences.getInstance(getApplicationContext());

		currentRequestCode = getIntent().getIntExtra("requestCode", 0);

		passText  = (EditText) findViewById(R.id.passText);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.passcode_enter);

		// Two watchers are registered: the activity itself triggers the check, and
		// PasscodeTextWatcher adjusts padding and drawables.
		passText.addTextChangedListener(this);
		passText.setOnKeyListener(this);

		passText.addTextChangedListener(new PasscodeTextWatcher(passText));

        // bring up the keyboard right away instead of waiting for a tap on the text box
        passText.postDelayed(new Runnable(){
            @Override
            public void run() {
                if( passText != null ) {
                    passText.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 300);

	}

	@Override
	public void onPause () {
	    super.onPause();
	    // Pausing, such as switching away, reports a cancel and closes this screen instead of
	    // leaving it waiting in the background.
	    setResult(RESULT_CANCELED);
	    finish();
	}

	@Override
	public void finish() {
		customFinish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		title = null;
		tryCount = 0;
	}
	
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        ProgressDialog progressDialog;
        if (bundle != null && bundle.containsKey("message")) {
            progressDialog = ProgressDialog.show(this, "", bundle.getString("message"));
        } else {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.dialog_default_loading));
        }
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Only check mode shows the sign-out menu; returning true still creates an empty menu in
    	// the other modes.
    	if (currentRequestCode == PASS_CHECK) getSupportMenuInflater().inflate(R.menu.passcode_menu, menu);
    	return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;
            
        case R.id.signout_item:
            Toast.makeText(this, R.string.signing_out, Toast.LENGTH_LONG).show();
	    	logout();
	    	return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After the user confirms in a dialog, sign-out runs in two stages. On a background thread it
     * removes push registration and calls the server logout. Back on the UI thread it clears the
     * local login flag, the "security" and "user_passcode" preferences and all notifications, then
     * starts onboarding.
     */
    public void logout() {
        Trace.d("Passcode", "Logout pressed.");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signout);
        builder.setMessage(R.string.timeline_logout_dialog_message);
        builder.setPositiveButton(R.string.signout, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle b = new Bundle();
                b.putString("message", getResources().getString(R.string.signing_out));
                // Dialog id 0 gets its "message" text through onCreateDialog and is removed with
                // the same id once logout returns.
                showDialog(0, b);

                GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {

                    @Override
                    public void run() {
        		    	// unregister push if needed
                    	Romeo.getInstance(PasscodeLockActivity.this).removePushRegistrationIfNeeded();
                    	final JulietResponse response2 = Romeo.getInstance(PasscodeLockActivity.this).logout();
                    	Trace.d("Settings", "Logout complete.");

                        GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {

                            @Override
                            public void run() {
                                removeDialog(0);

                                // local data is cleared regardless of the server response
                                response2.didSucceed();

                                // call Logout to clear data and redo signup
                                User user = User.getInstance(PasscodeLockActivity.this);
                                user.setLoggedIn(false);

                                // stop polling
                                PollingService.getInstance();
                                Intent intent = new Intent(PasscodeLockActivity.this, PollingService.class);
                                if(null != intent){
                                    stopService(intent);
                                }

                                Preferences prefs = Preferences.getInstance(PasscodeLockActivity.this);
                                if(null != prefs){
                                    prefs.remove("security");
                                    prefs.remove("user_passcode");
                                }

                                // clear notifications and show onboarding
                                Core.getNotificationManager().clearAllNotifications(PasscodeLockActivity.this);
                                Intent onboardingIntent = new Intent(PasscodeLockActivity.this, OnboardingActivity.class);
                                customStartActivity(onboardingIntent);
                                // A result code of -100 lets the caller tell a sign-out apart from
                                // RESULT_OK (-1) and RESULT_CANCELED (0).
                                setResult(-100);
                                customFinish();
                            }

                        });
                    }

                });
            }

        });

        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

	@Override
	public void afterTextChanged(Editable s) {
		String passcode = s.toString();
		// Checking starts at four characters: typing 1, 2, 3 does nothing, and the fourth digit
		// triggers checkPasscode. When resetActivity clears the field, this method runs again with
		// an empty string, which is ignored.
		if( !passcode.equalsIgnoreCase("") && passcode.length() >= 4 ) {
            checkPasscode();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DEL){
			event.getAction();
		}
		// Returning false leaves every key, including delete, to the text field's default
		// handling.
		return false;
	}
	
	private void checkPasscode() {
            
        String firstText = passText.getText().toString();
        if (firstText != null && !firstText.equalsIgnoreCase("")) {
      
            // The capacity of 4 is only an initial size; longer entries still fit.
            StringBuffer sb = new StringBuffer(4);
            sb.append(passText.getText());
        
            String passwordHash = JulietUtilities.getPasscodeHash(sb.toString());

    	    // Check, remove and change all start by comparing with the stored hash,
    	    // case-insensitively; a missing stored hash reads as an empty string.
    	    if (currentRequestCode == PASS_CHECK || currentRequestCode == PASS_REMOVE || currentRequestCode == PASS_CHANGE) {

    			final String actualPasswordHash = prefs.getString("user_passcode", "");
    			boolean correctPassword = actualPasswordHash.equalsIgnoreCase(passwordHash);

    			if (correctPassword) {
    				// Remove deletes the stored hash before reporting success.
    				if (currentRequestCode == PASS_REMOVE) {			
    					prefs.remove("user_passcode");
    				}
    				// Check and remove close with RESULT_OK and mark the user as checked; change
    				// stays open and moves to create mode for the new passcode.
    				if(currentRequestCode != PASS_CHANGE ) {
    					setResult(RESULT_OK);
    					user.isPasscodeChecked = true;
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passText.getWindowToken(), 0);

    					finish();
    				} else {
    					resetActivity();
    					// Clearing the first hash makes the next entry the first of the two
    					// new-code entries.
    					passwordHash1 = null;
    					currentRequestCode = PASS_CREATE;
    					title.setText(R.string.passcode_enter_new);
    				}
    			} else {			
    				tryCount++;
    				// On the tenth wrong entry the screen reports a cancel and marks the user as
    				// not checked.
    				if (tryCount == 10) {
    					setResult(RESULT_CANCELED);
    					user.isPasscodeChecked = false;
    					finish();
    				}
    				resetActivity();
    				Toast.makeText(this, R.string.passcode_wrong, Toast.LENGTH_SHORT).show();
    			}

    		} else if (currentRequestCode == PASS_CREATE) {

    			// Create needs two matching entries: the first is held in passwordHash1, and the
    			// second must hash equal to it. On a mismatch passwordHash1 is kept, so only the
    			// confirmation is asked for again.
    			if (passwordHash1 == null) {
    				passwordHash1 = passwordHash;
    				resetActivity();
    				title.setText(R.string.passcode_reenter);
    			} else {
    				if(passwordHash1.equalsIgnoreCase(passwordHash)) {
    					// Only the hash is stored, not the typed code.
    					prefs.setString("user_passcode", passwordHash);
    					setResult(RESULT_OK);
    					user.isPasscodeChecked = true;
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passText.getWindowToken(), 0);

    					finish();
    				} else {
    					resetActivity();
    					Toast.makeText(this, R.string.passcode_no_match, Toast.LENGTH_SHORT).show();
    				}
    			}
    		}
        }

	}

	private void resetActivity() {
		// Setting empty text fires both watchers again; the length check in afterTextChanged
		// ignores it.
		passText.setText("");
		passText.requestFocus();
	}

	/**
	 * Resets the field's padding before each edit and removes its compound drawables once the
	 * field becomes empty.
	 */
	class PasscodeTextWatcher implements TextWatcher {

        private EditText editText;
        private boolean inTextChange;

        public PasscodeTextWatcher(EditText editText){
            this.editText= editText;
            this.inTextChange= false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The inTextChange flag guards against re-entering this block while the padding is
            // being set.
            if(!inTextChange){
                inTextChange = true;
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // 17 dp left and right and 15 dp top and bottom are converted to pixels; at a
                // density of 2.0 that gives 34 and 30 pixels.
                final int left = (int) (17 * metrics.density);
                final int right = (int) (17 * metrics.density);
                final int top = (int) (15 * metrics.density);
                final int bottom = (int) (15 * metrics.density);
                editText.setPadding(left, top, right, bottom);

                inTextChange = false;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove the drawable if the EditText is empty.
            if(s.toString().equalsIgnoreCase("")){
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

}
