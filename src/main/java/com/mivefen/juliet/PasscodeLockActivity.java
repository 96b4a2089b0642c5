package com.mivefen.juliet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

/*
 * Allows the user to create a passcode and check the passcode before accessing the app.
 * To be used with an intent with a requestCode:
 * 
 * PASS_CREATE
 * PASS_CHECK
 * PASS_CHANGE
 * PASS_REMOVE
 */
public class PasscodeLockActivity extends BaseActivity implements TextWatcher, OnKeyListener {

	public static final int PASS_CREATE = 0;
	public static final int PASS_CHECK  = 1;
	public static final int PASS_CHANGE = 2;
	public static final int PASS_REMOVE = 3;
	
	// Allow the user ten tries to get the passcode right.
	public int tryCount = 0;
	
	public int currentRequestCode = 0;
	
	EditText firstDigit;
	EditText secondDigit;
	EditText thirdDigit;
	EditText fourthDigit;	
	TextView desc;
	
	Preferences prefs;
	User user;
	
	// This is initialized in creating a passcode (on first entry)
	// and then we use it on reentry to make sure they're the same.
	private String passwordHash1 = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.passcode);
		JulietUtilities.fixBackgroundRepeat(findViewById(android.R.id.content));
		
		prefs = Preferences.getInstance(getApplicationContext());
		user = User.GetInstance(this);
		
		// An intent without a "requestCode" extra falls back to PASS_CREATE, so it starts passcode
		// creation.
		currentRequestCode = getIntent().getIntExtra("requestCode", PASS_CREATE);
		
		firstDigit  = (EditText) findViewById(R.id.editText1);
		secondDigit = (EditText) findViewById(R.id.editText2);
		thirdDigit  = (EditText) findViewById(R.id.editText3);
		fourthDigit = (EditText) findViewById(R.id.editText4);
				
		desc = (TextView) findViewById(R.id.desc);		
		desc.setText(R.string.passcode_enter);
		
		firstDigit.addTextChangedListener(this);
		firstDigit.setOnKeyListener(this);
		
		secondDigit.addTextChangedListener(this);
		secondDigit.setOnKeyListener(this);
		
		thirdDigit.addTextChangedListener(this);
		thirdDigit.setOnKeyListener(this);
		
		fourthDigit.addTextChangedListener(this);
		fourthDigit.setOnKeyListener(this);
				
		// A second watcher per box only swaps the box's icon. Focus handling stays in this
		// activity's own watcher.
		firstDigit.addTextChangedListener(new PasscodeTextWatcher(firstDigit));
		secondDigit.addTextChangedListener(new PasscodeTextWatcher(secondDigit));
		thirdDigit.addTextChangedListener(new PasscodeTextWatcher(thirdDigit));
		fourthDigit.addTextChangedListener(new PasscodeTextWatcher(fourthDigit));
		
		// Focus and keyboard are requested 300 ms after creation. The null check covers the
		// runnable firing after onDestroy has cleared the fields.
		firstDigit.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (firstDigit != null) {
					firstDigit.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
				}			}
		}, 300);
	}
	
	@Override
	public void onResume(){
		super.onResume();	
		JulietUtilities.fixBackgroundRepeat(findViewById(android.R.id.content));
	}
	
	/**
	 * Every finish path, including the home button, goes through customFinish.
	 */
	public void finish(){
		customFinish();
	}

	
	protected void onDestroy(){
		super.onDestroy();
		
		firstDigit  = null;
		secondDigit = null;
		thirdDigit  = null;
		fourthDigit = null;
		desc 		= null;
		tryCount	= 0;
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
	
	/*
	 * This is used to transfer focus between the 4 EditText boxes.
	 * 
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// Text set to "" by resetActivity or onKey is ignored here, so clearing the boxes never
		// moves focus forward or runs a check.
		if(!s.toString().equalsIgnoreCase("")) {
		
			// One listener serves all four boxes. Comparing the Editable by identity tells which
			// box changed.
			if (s == firstDigit.getEditableText()) 
				secondDigit.requestFocus();
			
			else if(s == secondDigit.getEditableText()) 
				thirdDigit.requestFocus();
					
			else if (s == thirdDigit.getEditableText()) 
				fourthDigit.requestFocus();
			
			else if(s == fourthDigit.getEditableText())
				checkPasscode();
		}
	}

	// Checks to make sure the passcode entered is valid.
	// There's several possible cases:
	//	1. You're entering a passcode for the first time
	//	2. You're re-entering a passcode to make sure it matches
	//  3. You're entering a passcode to prove you know what it is
	//	4. You're entering a passcode to change it to a new passcode
	private void checkPasscode() {
		
		// These will be compared against each other (so check that passcodes match)
		// or against the user preferences (check that passcode was entered correctly)
		StringBuffer passcode = new StringBuffer(4);
		
		passcode.append(firstDigit.getText());
		passcode.append(secondDigit.getText());
		passcode.append(thirdDigit.getText());
		passcode.append(fourthDigit.getText());
		
		// Hash the passcode.
		String passwordHash = JulietUtilities.getPasscodeHash(passcode.toString());
					
		if (currentRequestCode == PASS_CHECK 
				|| currentRequestCode == PASS_REMOVE 
				|| currentRequestCode == PASS_CHANGE) {
			
			// Compare it with the stored user preferences hash.
			String actualPasswordHash = prefs.getString("user_passcode", "");
			boolean correctPassword = actualPasswordHash.equalsIgnoreCase(passwordHash);
			
			// If the passcode = passwordHash, we'll return RESULT_OK status.
			// Or if we're removing the password, see if the passcode entered is correct.
			if (correctPassword) {
				
				// If password entered correctly and we want to remove, then do so.
				if (currentRequestCode == PASS_REMOVE)
					prefs.remove("user_passcode");
								
				// A correct PASS_CHANGE entry does not finish. It switches to PASS_CREATE, so the
				// next two entries define the new passcode.
				if (currentRequestCode != PASS_CHANGE) {				
					setResult(RESULT_OK);
					
					// Marks the shared User as having passed the check. The tenth failure at 224
					// clears it.
					user.isPasscodeChecked = true;
					
					// Hide the soft keyboard.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    // The keyboard is hidden with the fourth box's window token before the
				    // activity finishes.
				    imm.hideSoftInputFromWindow(fourthDigit.getWindowToken(), 0);
				    
					finish();
					
				} else {
					// Enter a new passcode.
					resetActivity();
		
					// Clearing the first-entry hash makes the create flow start again at its first
					// entry.
					passwordHash1 = null;
					this.currentRequestCode = PASS_CREATE;
					desc.setText(R.string.passcode_enter_new);
				}
				
			} 
			else {
				// Failed attempts are counted across entries and reset only in onDestroy. The
				// tenth failure returns RESULT_CANCELED.
				tryCount++;
								
				if (tryCount == 10) {
					setResult(RESULT_CANCELED);
					user.isPasscodeChecked = false;
					finish();
				}
				
				resetActivity();
		
				Toast.makeText(this, R.string.passcode_wrong, Toast.LENGTH_SHORT).show();				
			}
			
		} else if(currentRequestCode == PASS_CREATE) {
			// First entry stores the hash and asks again; second entry must match it.
			if (passwordHash1 == null) {
				passwordHash1 = passwordHash;
				
				resetActivity();
				desc.setText(R.string.passcode_reenter);
				
			} else if (passwordHash1.equalsIgnoreCase(passwordHash)) {
				
				// The hash is stored only after both entries match, and it replaces any earlier
				// passcode.
				prefs.setString("user_passcode", passwordHash);				
				
				setResult(RESULT_OK);
				user.isPasscodeChecked = true;
				
				// Hide the soft keyboard.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(fourthDigit.getWindowToken(), 0);
			    
				finish();			
				
			} else {
				// On a mismatch passwordHash1 is kept. The user then re-enters only the
				// confirmation, not the first passcode.
				resetActivity();
				Toast.makeText(this, R.string.passcode_no_match, Toast.LENGTH_SHORT).show();			
			}
		}
	}
	
	private void resetActivity() {
		// Reset the fields and set the focus back to the first box
		firstDigit.setText("");
		secondDigit.setText("");
		thirdDigit.setText("");
		fourthDigit.setText("");
		firstDigit.requestFocus();	
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Shows the heart icon in a box as its text is about to change and removes the icon when the
	 * box becomes empty.
	 */
	class PasscodeTextWatcher implements TextWatcher {
		private boolean inTextChange;
		private EditText editText;
		
		public PasscodeTextWatcher(EditText editText) {
			
			this.editText = editText;
			this.inTextChange = false;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			// inTextChange stops a nested beforeTextChanged on this watcher from setting the
			// drawable again.
			if (!inTextChange) {
				inTextChange = true;
				editText.setCompoundDrawablesWithIntrinsicBounds (R.drawable.heart,0,0,0);
				inTextChange = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

			if(s.toString().equalsIgnoreCase("")) {
				editText.setCompoundDrawablesWithIntrinsicBounds (null,null,null,null);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

	}

	/**
	 * Delete on an empty box clears the previous box and moves focus there. firstDigit has no
	 * previous box, so delete there is left alone.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Make sure the user isn't changing boxes if they are pressing backspace on an empty field.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
			
			if (v == secondDigit) {
				
				if (secondDigit.getText().toString().equalsIgnoreCase("")) {
					
					firstDigit.setText("");
					firstDigit.requestFocus();
				}
				
			} else if (v == thirdDigit) {
				
				if (thirdDigit.getText().toString().equalsIgnoreCase("")) {
					secondDigit.setText("");
					secondDigit.requestFocus();
				}				
				
			} else if (v == fourthDigit) {
				
				if (fourthDigit.getText().toString().equalsIgnoreCase("")) {
					thirdDigit.setText("");
					thirdDigit.requestFocus();
				}				
			}
		}
		
		// Returning false lets the EditText still process the key itself.
		return false;
	}
}
