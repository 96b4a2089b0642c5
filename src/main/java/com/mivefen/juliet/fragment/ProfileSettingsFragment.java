/*
 * Shows the signed-in user's profile fields and, when a partner exists, the partner's fields, all
 * filled from the User model. Each field's change listener checks the input and shows the new
 * value at once. It then sends a small params map to Romeo.updateUserData on a high-priority
 * background thread. The reply is handled on the UI thread: on failure the old value is put back,
 * and on success an analytics event is logged. Partner values go inside a JSON string under the
 * "other" key. The photo and wallet preferences open a chooser whose intent goes to the delegate,
 * and onActivityResult then resizes, saves and uploads the picked image in the background behind a
 * progress dialog.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.mivefen.juliet.JulietSettingsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.ImageSelectActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.camera.PictureDescriptor;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.User;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.validator.routines.EmailValidator;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.EditTextPreference;
import org.holoeverywhere.preference.ListPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceCategory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A preference screen whose listeners are all wired in onCreate and capture the fields below, so
 * those fields must be set before any listener can fire.
 */
public class ProfileSettingsFragment extends BasePreferenceFragment
{
	/* Constants */
	private static final String TAG = "ProfileSettingsFragment";
	
	/* Request codes for the picture selection results */
	private static final int CHANGE_PROFILE_PICTURE = 0;
	private static final int CHANGE_WALLET_PICTURE = 1;
	
	/* Member variables */
	private Romeo romeo;
	/**
	 * User model read in onCreate to fill the fields; several listeners also write to it directly
	 * so it matches what is on screen.
	 */
	private User user;
	
	/**
	 * Kept as fields so the background reply handlers can reset their text and summary after the
	 * listener has returned.
	 */
	private EditTextPreference myName, myEmail, myPhoneNumber;
	private EditTextPreference partnerName, partnerEmail, partnerPhoneNumber;
	/**
	 * Gender list whose entries and values come from the preference XML; code maps between them
	 * with findIndexOfValue.
	 */
	private ListPreference myGender;
	
	/**
	 * Receives the chooser intents; while it is null, choosing Moments or Camera only closes the
	 * dialog.
	 */
	private JulietSettingsDelegate delegate;

	/* Methods */
	public void setDelegate(JulietSettingsDelegate delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Loads the XML first, because every findPreference call below depends on it. Then fills each
	 * field from the User model and attaches its listener. Last, it removes the partner category
	 * when there is no partner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/* Call the super method */
		super.onCreate(savedInstanceState);
		
		/* Add the preferences from the xml resource file */
		addPreferencesFromResource(R.xml.profile_settings);
		
		/* Get the user and romeo instances */
		user = User.getInstance(getSupportActivity());
		// Romeo is the client every listener uses for updateUserData, so it must be set before any
		// preference can change.
		romeo = Romeo.getInstance(getSupportActivity());
		
		/* Get the partner profile category */
		final Preference partnerCategory = (Preference) findPreference("category_partner_profile");
		// The category title takes the partner's name as a format argument; the partner name
		// listener rewrites the same title when the name changes.
		if (user.other != null)
		{
			partnerCategory.setTitle(getSupportActivity().getResources().getString(R.string.settings_category_partner_profile, user.other.name));
		}
		
		/* Figure out the photos */	
		Preference photo = (Preference) findPreference("photo");
		// Clicking the profile photo opens a two-item chooser instead of editing a value.
		photo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				/* Setup the dialog options */
				final CharSequence[] items = { getSupportActivity().getResources().getString(R.string.moments), getSupportActivity().getResources().getString(R.string.camera_camera) };
				
				/* Create the builder */
				AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setTitle(R.string.profile_photo);
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int item)
				    {
				        // The item index follows the order of the items array: 0 is Moments
				        // (ImageSelectActivity) and 1 is the camera (CameraActivity).
				        switch (item)
				        {
				        case 0:
				        	if (delegate != null)
				        	{
				        		// The delegate starts the intent with CHANGE_PROFILE_PICTURE, so
				        		// the picked picture comes back to onActivityResult on the profile
				        		// branch.
				        		delegate.settingsDidSelectSecureIntent(new Intent(getSupportActivity(), ImageSelectActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), CHANGE_PROFILE_PICTURE);
				        	}
				        break;
				        case 1:
				        	if (delegate != null)
				        	{
				        		delegate.settingsDidSelectSecureIntent(new Intent(getSupportActivity(), CameraActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), CHANGE_PROFILE_PICTURE);
				        	}
				        break;
				        }
				    }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				// Returning true marks the click as handled, so the preference does no default
				// action of its own.
				return true;				
			}
		});
		
		// Same chooser as the profile photo. Only the request code differs, and it sends the
		// result to the wallet branch of onActivityResult.
		Preference wallet = (Preference) findPreference("wallet");
		wallet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				/* Setup the dialog options */
				final CharSequence[] items = { getSupportActivity().getResources().getString(R.string.moments), getSupportActivity().getResources().getString(R.string.camera_camera) };
				
				/* Create the builder */
				AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setTitle(R.string.profile_photo);
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int item)
				    {
				        switch (item)
				        {
				        case 0:
				        	if (delegate != null)
				        	{
				        		// CHANGE_WALLET_PICTURE makes onActivityResult resize to the
				        		// larger wallet size and call sendWalletPhoto.
				        		delegate.settingsDidSelectSecureIntent(new Intent(getSupportActivity(), ImageSelectActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), CHANGE_WALLET_PICTURE);
				        	}
				        break;
				        case 1:
				        	if (delegate != null)
				        	{
				        		delegate.settingsDidSelectSecureIntent(new Intent(getSupportActivity(), CameraActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), CHANGE_WALLET_PICTURE);
				        	}
				        break;
				        }
				    }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				return true;				
			}
		});
		
		/* Figure out the names */
		myName = (EditTextPreference) findPreference("my_name");
		// Summary and text both start from the model, so the dialog opens with the stored name.
		myName.setSummary(""+user.name);
		myName.setText(""+user.name);
		myName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Trace.d(TAG, "The new value for my name is " + newValue);
				
				// Only a non-blank String is accepted; null, other types, or text that is empty or
				// only whitespace go to the invalid-name dialog and are rejected.
				if (newValue != null && newValue instanceof String && !((String)newValue).trim().equalsIgnoreCase(""))
				{
					String newName = (String)newValue;
					// Trims the outer whitespace, then strips inner newlines; for example "
					// Ann\nLee " becomes "AnnLee".
					newName = newName.trim().replaceAll("\n", "");
					
					final HashMap<String, String> params = new HashMap<String, String>();
					params.put("userName", newName);
					
					// The change listener runs before the preference stores the new value, so
					// getText still returns the value being replaced, which is kept for a revert.
					final String oldValue = myName.getText();
					// If the cleaned name equals the current one, it returns false, so nothing is
					// stored and no request is sent.
					if (oldValue.equals(newName))
					{
						return false;
					}
					// The network call stays off the UI thread; its result is posted back with
					// runOnUiThread before any view is touched.
					GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
						@Override
						public void run()
						{
							final JulietResponse response = romeo.updateUserData(params);
							GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
								@Override
								public void run()
								{
									// On failure, the summary and text go back to the captured old
									// name and a toast reports the error.
									if (!response.didSucceed())
									{
										myName.setSummary(""+oldValue);
										myName.setText(""+oldValue);
										Toast.makeText(getSupportActivity(), R.string.romeo_name_update_error, Toast.LENGTH_LONG).show();
									}
									else
									{
										// Returning true below makes the preference store the raw
										// typed value. On success this puts the trimmed,
										// newline-free name back in its place.
										myName.setText(""+(String)params.get("userName"));
										HashMap<String, String> parameters = new HashMap<String, String>();
										parameters.put("Change", "Name");
										Analytics.logEvent("SETTINGS_USER_PROFILE_CHANGE", parameters);
									}
								}
							});
						}
					});
					// The summary shows the new name before the server replies; the failure branch
					// above undoes it.
					myName.setSummary(""+newName);
					return true;
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
					builder.setTitle(R.string.settings_name_invalid_title);
					builder.setMessage(R.string.settings_name_invalid_message);
					builder.setPositiveButton(R.string.ok, null);
					
					AlertDialog alert = builder.create();
					alert.show();
					return false;
				}
			}
		});
		
		// With no email on record, the userID is shown in its place.
		String email = user.email;
		if (email == null)
		{
			email = user.userID;
		}
		myEmail = (EditTextPreference) findPreference("my_email");
		myEmail.setSummary(email);
		myEmail.setText(email);
		myEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Trace.d(TAG, "The new value for my email is " + newValue);
				// Null or non-String input falls through to the final return false and is rejected
				// without a dialog.
				if (newValue != null && newValue instanceof String)
				{
					/* Validate the email */
					boolean isValid = EmailValidator.getInstance().isValid((String) newValue);
					// Only an address that EmailValidator accepts is sent, under the "facetime"
					// parameter key; otherwise a dialog is shown and the change is rejected.
					if (isValid)
					{
						final HashMap<String, String> params = new HashMap<String, String>();
						params.put("facetime", (String)newValue);
						
						// Captured before the preference stores the new value, so the failure
						// handler can restore it.
						final String oldValue = myEmail.getText();
						GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
							@Override
							public void run()
							{
								final JulietResponse response = romeo.updateUserData(params);
								GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
									@Override
									public void run()
									{
										if (!response.didSucceed())
										{
											myEmail.setSummary(""+oldValue);
											myEmail.setText(""+oldValue);
											Toast.makeText(getSupportActivity(), R.string.romeo_email_update_error, Toast.LENGTH_LONG).show();
										}
										else
										{
											HashMap<String, String> parameters = new HashMap<String, String>();
											parameters.put("Change", "Email");
											Analytics.logEvent("SETTINGS_USER_PROFILE_CHANGE", parameters);
										}
									}
								});
							}
						});
						// Shown right away; the background reply only undoes it on failure.
						myEmail.setSummary(""+newValue);
						myEmail.setText(""+newValue);
						return true;
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
						builder.setTitle(R.string.settings_invalid_email_title);
						builder.setMessage(R.string.settings_invalid_email_message);
						builder.setPositiveButton(R.string.ok, null);
						
						AlertDialog alert = builder.create();
						alert.show();
						if (user.email!=null)
						{
							String email=user.email;
						}
						else
						{
							String email=user.userID;
						}
						
						return false;	
					}			
				}
				return false;
			}
		});
		
		myPhoneNumber = (EditTextPreference) findPreference("my_phonenumber");
		// A null number shows the "not set" summary with empty text, so later reverts see an old
		// value of "".
		final String pn = user.phoneNumber;
		if (pn != null)
		{
			myPhoneNumber.setSummary(""+pn);
			myPhoneNumber.setText(""+pn);
		}
		else
		{
			// Empty text, not null, keeps oldValue.equals("") checks below safe.
			myPhoneNumber.setSummary(R.string.settings_not_set);
			myPhoneNumber.setText("");
		}
		myPhoneNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Trace.d(TAG, "The new value for my phone number is " + newValue);
				if (newValue != null && newValue instanceof String)
				{
					final HashMap<String, String> params = new HashMap<String, String>();
					params.put("phoneNumber", (String)newValue);
					
					// Holds "" when no number was ever set, which the revert code maps back to the
					// "not set" summary.
					final String oldValue = myPhoneNumber.getText();
					
					final User user = User.getInstance(getSupportActivity());
					
					String newPhoneNumber = (String)newValue;
					// The model takes the new number before the length check, so it holds the new
					// value even while the warning dialog is open; the failure and cancel paths
					// put the old value back.
					user.phoneNumber = (String)newValue;
					// Lengths from 8 to 14 characters, inclusive, are sent at once. For example
					// "5551234" (7 characters) opens the warning dialog, while "+4915112345678"
					// (14 characters) is sent.
					if (newPhoneNumber.length() >= 8 && newPhoneNumber.length() <= 14)
					{
						GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
							@Override
							public void run()
							{
								final JulietResponse response = romeo.updateUserData(params);
								GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
									@Override
									public void run()
									{
										if (!response.didSucceed())
										{
											// An old value of "" means none was set, so the
											// summary shows "not set" instead of an empty string.
											if (!oldValue.equals(""))
											{
												myPhoneNumber.setSummary(""+oldValue);
											}
											else
											{
												myPhoneNumber.setSummary(R.string.settings_not_set);
											}
											myPhoneNumber.setText(""+oldValue);
											// The model is reverted along with the preference, so
											// both agree after a failed update.
											user.phoneNumber = ""+oldValue;
												
											Toast.makeText(getSupportActivity(), R.string.romeo_phonenumber_update_error, Toast.LENGTH_LONG).show();
										}
										else
										{
											HashMap<String, String> parameters = new HashMap<String, String>();
											parameters.put("Change", "PhoneNumber");
											Analytics.logEvent("SETTINGS_USER_PROFILE_CHANGE", parameters);
										}
									}
								});
							}
						});
					}
					else
					{
						// For a number of unusual length, the user confirms before anything is
						// sent: Proceed anyway sends the same params, and Cancel reverts.
						AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
						builder.setTitle(R.string.settings_phonenumber_warning_title);
						builder.setMessage(R.string.settings_phonenumber_warning_message);
						builder.setPositiveButton(R.string.proceed_anyway, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
									@Override
									public void run()
									{
										final JulietResponse response = romeo.updateUserData(params);
										GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
											@Override
											public void run()
											{
												if (!response.didSucceed())
												{
													if (!oldValue.equals(""))
													{
														myPhoneNumber.setSummary(""+oldValue);
													}
													else
													{
														myPhoneNumber.setSummary(R.string.settings_not_set);
													}
													myPhoneNumber.setText(""+oldValue);
													user.phoneNumber = ""+oldValue;
													Toast.makeText(getSupportActivity(), R.string.romeo_phonenumber_update_error, Toast.LENGTH_LONG).show();
												}
												else
												{
													HashMap<String, String> parameters = new HashMap<String, String>();
													parameters.put("Change", "PhoneNumber");
													Analytics.logEvent("SETTINGS_USER_PROFILE_CHANGE", parameters);
												}
											}
										});
									}
								});
							}
						});
						// One revert handler is shared by the Cancel button and the cancel
						// listener, so every way of leaving the dialog without proceeding restores
						// the old number.
						final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (!oldValue.equals(""))
								{
									myPhoneNumber.setSummary(""+oldValue);
								}
								else
								{
									myPhoneNumber.setSummary(R.string.settings_not_set);
								}
								myPhoneNumber.setText(""+oldValue);
								user.phoneNumber = ""+oldValue;
							}
						};
						builder.setNegativeButton(R.string.cancel, cancel);
						// Back or a touch outside the dialog reverts as Cancel does.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							}
						});
						
						AlertDialog alert = builder.create();
						alert.show();
					}
					// Whichever branch ran, the new number is shown now; an empty entry shows "not
					// set". A later failure or cancel overwrites this with the old value.
					if (!newValue.equals(""))
					{
						myPhoneNumber.setSummary(""+newValue);
					}
					else
					{
						myPhoneNumber.setSummary(R.string.settings_not_set);
					}
					myPhoneNumber.setText(""+newValue);
					return true;						
				}	
				return false;
			}
		});
		
		/* Figure out the genders */
		myGender = (ListPreference) findPreference("my_gender");
		
		// A stored gender selects the list entry with that value; with no gender, the first entry
		// is used.
		String gender = user.gender;
		if (gender != null && !gender.equalsIgnoreCase(""))
		{
			int index = myGender.findIndexOfValue(gender);
			myGender.setSummary(myGender.getEntries()[index]);
			myGender.setValueIndex(index);
		}
		else
		{
			myGender.setSummary(myGender.getEntries()[0]);
			myGender.setValueIndex(0);
		}
		myGender.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (newValue != null && newValue instanceof String)
				{
					// Summary shows the label of the chosen value, not the raw value.
					int index = myGender.findIndexOfValue((String)newValue);
					myGender.setSummary(myGender.getEntries()[index]);
					
					// getValue still returns the previous value here, because the listener runs
					// before the list stores the new one.
					final String oldEntry = myGender.getValue();
					
					final HashMap<String, String> params = new HashMap<String, String>();
					params.put("gender", (String)newValue);
					
					// The model is updated before the request and put back to oldEntry if the
					// server rejects it.
					user.gender = (String)newValue;
					
					GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
						@Override
						public void run() {
							
							final JulietResponse response = romeo.updateUserData(params);
							GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {

								@Override
								public void run()
								{
									// On failure, the index, summary and model are all rebuilt
									// from oldEntry.
									if (!response.didSucceed())
									{
										int index = myGender.findIndexOfValue(oldEntry);
										myGender.setSummary(myGender.getEntries()[index]);
										myGender.setValueIndex(index);
										user.gender = oldEntry;
									}
									else
									{
										HashMap<String, String> parameters = new HashMap<String, String>();
										parameters.put("Change", "Gender");
										Analytics.logEvent("SETTINGS_USER_PROFILE_CHANGE", parameters);
									}
								}
								
							});
						}
					});
					
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		
		/* Is there a partner? */
		User partner = user.other;
		// Partner fields are only wired when a partner exists; otherwise the whole category is
		// removed at the end.
		if (partner != null)
		{
			/* Figure out the names */
			partnerName = (EditTextPreference) findPreference("partner_name");
			partnerName.setSummary(""+partner.name);
			partnerName.setText(""+partner.name);
			partnerName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Trace.d(TAG, "The new value for other name is " + newValue);
					
					if (newValue != null && newValue instanceof String && !((String)newValue).trim().equalsIgnoreCase(""))
					{
						try
						{
							String newName = (String)newValue;
							newName = newName.trim().replaceAll("\n", "");
							
							final HashMap<String, String> params = new HashMap<String, String>();
							// The partner's change is nested as JSON, for example name "Sam" gives
							// other = {"userName":"Sam"}, and that string is the only value in
							// params.
							JSONObject other = new JSONObject();
							other.put("userName", newName);
							params.put("other", other.toString());
							
							final String oldValue = partnerName.getText();
							// Unchanged names return false early, as for the user's own name.
							if (oldValue.equals(newName))
							{
								return false;
							}
							GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
								@Override
								public void run()
								{
									final JulietResponse response = romeo.updateUserData(params);
									GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
										@Override
										public void run()
										{
											if (!response.didSucceed())
											{
												// A failed update also resets the category title,
												// which was set to the new name below before the
												// reply arrived.
												partnerCategory.setTitle(getSupportActivity().getResources().getString(R.string.settings_category_partner_profile, oldValue));
												partnerName.setSummary(""+oldValue);
												partnerName.setText(""+oldValue);
												Toast.makeText(getSupportActivity(), R.string.romeo_name_update_error, Toast.LENGTH_LONG).show();
											}
											else
											{
												try
												{
													// Reads the trimmed name back out of the JSON so the
													// stored text is the cleaned name, not the raw typed
													// one.
													JSONObject other = new JSONObject((String)params.get("other"));
													partnerName.setText(""+other.getString("userName"));
													
												} catch (JSONException e)
												{
													e.printStackTrace();
												}
												HashMap<String, String> parameters = new HashMap<String, String>();
												parameters.put("Change", "Name");
												Analytics.logEvent("SETTINGS_PARTNER_PROFILE_CHANGE", parameters);
											}
										}
									});
								}
							});
							// The title, summary and text switch to the new name now; the failure
							// handler above undoes all three.
							partnerCategory.setTitle(getSupportActivity().getResources().getString(R.string.settings_category_partner_profile, newName));
							partnerName.setSummary(""+newName);
							partnerName.setText(""+newName);
							return true;
						}
						catch (JSONException e)
						{
							// If building the JSON fails, the change is rejected and no request is
							// sent.
							e.printStackTrace();
							return false;
						}
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
						builder.setTitle(R.string.settings_name_invalid_title);
						builder.setMessage(R.string.settings_name_invalid_message);
						builder.setPositiveButton(R.string.ok, null);
						
						AlertDialog alert = builder.create();
						alert.show();
						return false;
					}
				}
			});
			
			// As for the user, the partner's userID is shown when there is no email.
			String pEmail = partner.email;
			if (pEmail == null)
			{
				pEmail = partner.userID;
			}
			partnerEmail = (EditTextPreference) findPreference("partner_email");
			partnerEmail.setSummary(pEmail);
			partnerEmail.setText(pEmail);
			partnerEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Trace.d(TAG, "The new value for other email is " + newValue);
					if (newValue != null && newValue instanceof String)
					{
						try
						{
							/* Validate the email */
							boolean isValid = EmailValidator.getInstance().isValid((String) newValue);
							if (isValid)
							{
								final HashMap<String, String> params = new HashMap<String, String>();
								JSONObject other = new JSONObject();
								// The validated address is nested as {"facetime": value} under
								// "other".
								other.put("facetime", newValue);
								params.put("other", other.toString());
								
								final String oldValue = partnerEmail.getText();
								GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
									@Override
									public void run()
									{
										final JulietResponse response = romeo.updateUserData(params);
										GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
											@Override
											public void run()
											{
												if (!response.didSucceed())
												{
													partnerEmail.setSummary(""+oldValue);
													partnerEmail.setText(""+oldValue);
													Toast.makeText(getSupportActivity(), R.string.romeo_email_update_error, Toast.LENGTH_LONG).show();
												}
												else
												{
													HashMap<String, String> parameters = new HashMap<String, String>();
													parameters.put("Change", "Email");
													Analytics.logEvent("SETTINGS_PARTNER_PROFILE_CHANGE", parameters);
												}
											}
										});
									}
								});
								partnerEmail.setSummary(""+newValue);
								partnerEmail.setText(""+newValue);
								return true;
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
								builder.setTitle(R.string.settings_invalid_email_title);
								builder.setMessage(R.string.settings_invalid_email_message);
								builder.setPositiveButton(R.string.ok, null);
								
								AlertDialog alert = builder.create();
								alert.show();
								return false;	
							}	
						}
						catch (JSONException e)
						{
							// A JSON failure falls through to return false, so the value is not
							// stored.
							e.printStackTrace();
						}
					}
					return false;
				}
			});
			
			partnerPhoneNumber = (EditTextPreference) findPreference("partner_phonenumber");
			// Same null handling as the user's own number, giving "" as the old value when none
			// was set.
			final String opn = partner.phoneNumber;
			if (opn != null)
			{
				partnerPhoneNumber.setSummary(""+opn);
				partnerPhoneNumber.setText(""+opn);
			}
			else
			{
				partnerPhoneNumber.setSummary(R.string.settings_not_set);
				partnerPhoneNumber.setText("");
			}
			partnerPhoneNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Trace.d(TAG, "The new value for other phone number is " + newValue);
					if (newValue != null && newValue instanceof String)
					{
						try
						{
							final HashMap<String, String> params = new HashMap<String, String>();
							JSONObject other = new JSONObject();
							other.put("phoneNumber", newValue);
							params.put("other", other.toString());
							
							final String oldValue = partnerPhoneNumber.getText();
							
							final User user = User.getInstance(getSupportActivity());
							
							String newPhoneNumber = (String)newValue;
							// The partner's number in the model changes before the length check;
							// the failure and cancel paths restore it.
							user.other.phoneNumber = (String)newValue;
							// The same 8–14 character rule as the user's own number decides
							// between sending now and showing the warning.
							if (newPhoneNumber.length() >= 8 && newPhoneNumber.length() <= 14)
							{
								GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
									@Override
									public void run()
									{
										final JulietResponse response = romeo.updateUserData(params);
										GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
											@Override
											public void run()
											{
												if (!response.didSucceed())
												{
													if (!oldValue.equals(""))
													{
														partnerPhoneNumber.setSummary(""+oldValue);
													}
													else
													{
														partnerPhoneNumber.setSummary(R.string.settings_not_set);
													}
													partnerPhoneNumber.setText(""+oldValue);
													user.other.phoneNumber = ""+oldValue;
													
													Toast.makeText(getSupportActivity(), R.string.romeo_phonenumber_update_error, Toast.LENGTH_LONG).show();
												}
												else
												{
													HashMap<String, String> parameters = new HashMap<String, String>();
													parameters.put("Change", "PhoneNumber");
													Analytics.logEvent("SETTINGS_PARTNER_PROFILE_CHANGE", parameters);
												}
											}
										});
									}
								});
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
								builder.setTitle(R.string.settings_phonenumber_warning_title);
								builder.setMessage(R.string.settings_phonenumber_warning_message);
								builder.setPositiveButton(R.string.proceed_anyway, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
											@Override
											public void run()
											{
												final JulietResponse response = romeo.updateUserData(params);
												GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
													@Override
													public void run()
													{
														if (!response.didSucceed())
														{
															if (!oldValue.equals(""))
															{
																partnerPhoneNumber.setSummary(""+oldValue);
															}
															else
															{
																partnerPhoneNumber.setSummary(R.string.settings_not_set);
															}
															partnerPhoneNumber.setText(""+oldValue);
															user.other.phoneNumber = ""+oldValue;
															Toast.makeText(getSupportActivity(), R.string.romeo_phonenumber_update_error, Toast.LENGTH_LONG).show();
														}
														else
														{
															HashMap<String, String> parameters = new HashMap<String, String>();
															parameters.put("Change", "PhoneNumber");
															Analytics.logEvent("SETTINGS_PARTNER_PROFILE_CHANGE", parameters);
														}
													}
												});
											}
										});
									}
								});
								// Shared revert for Cancel and for a cancelled dialog, which
								// resets the partner preference and the model.
								final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (!oldValue.equals(""))
										{
											partnerPhoneNumber.setSummary(""+oldValue);
										}
										else
										{
											partnerPhoneNumber.setSummary(R.string.settings_not_set);
										}
										partnerPhoneNumber.setText(""+oldValue);
										user.other.phoneNumber = ""+oldValue;
									}
								};
								builder.setNegativeButton(R.string.cancel, cancel);
								// Back or a touch outside the dialog reverts as Cancel does.
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
									}
								});
								
								AlertDialog alert = builder.create();
								alert.show();
							}
							// The new number is shown at once in both branches; "" shows the "not
							// set" summary.
							if (!newValue.equals(""))
							{
								partnerPhoneNumber.setSummary(""+newValue);
							}
							else
							{
								partnerPhoneNumber.setSummary(R.string.settings_not_set);
							}
							partnerPhoneNumber.setText(""+newValue);
							return true;						
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}	
					return false;
				}
			});			
		}
		else
		{
			// With no partner, the category and every partner preference in it are removed, which
			// is why the partner fields stay unset.
			getPreferenceScreen().removePreference(findPreference("category_partner_profile"));
		}
	}
	
	/**
	 * Starts a timed analytics event that onPause ends under the same name.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		Analytics.startTimedEvent("NOTIFICATION_SETTINGS_START");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Ends the timed event started in onResume, then logs a separate finish event.
		Analytics.endTimedEvent("NOTIFICATION_SETTINGS_START");
		
		Analytics.logEvent("NOTIFICATION_SETTINGS_FINISH");
	}

	/**
	 * Rebuilds the token category: it keeps the first child, drops the rest, then adds one row per
	 * entry in user.gcmData, titled with its token. The row for this device's own registration ID
	 * gets a summary.
	 */
	private void updateNotificationTokens()
	{
		Preference notificationTokens = findPreference("category_notification_tokens");
		if (notificationTokens != null && notificationTokens instanceof PreferenceCategory)
		{
			PreferenceCategory tokenCategory = (PreferenceCategory)notificationTokens;
			// The first child is saved before removeAll and added back, so it stays at the top
			// above the token rows.
			Preference clearPreference = tokenCategory.getPreference(0);
			tokenCategory.removeAll();
			tokenCategory.addPreference(clearPreference);
			final User user = User.getInstance(getSupportActivity());
			JSONArray gcmData = user.gcmData;
			if (gcmData != null && gcmData.length() > 0)
			{
				try
				{
					// The current device's GCM registration ID, compared with each stored token to
					// find this device's entry.
					String deviceToken = GCMRegistrar.getRegistrationId(getSupportActivity());
					for(int i=0; i < gcmData.length(); i++)
					{
						// optString gives "" for an entry without a "t" key, so that row has an
						// empty title.
						String gcmToken = gcmData.getJSONObject(i).optString("t");
						Preference p = new Preference(getSupportActivity());
						p.setTitle(gcmToken);
						// The comparison ignores case; a match marks the row as this device.
						if (gcmToken != null && deviceToken != null && gcmToken.equalsIgnoreCase(deviceToken))
						{
							p.setSummary(R.string.notification_settings_this_device);
						}
						((PreferenceCategory)notificationTokens).addPreference(p);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Only RESULT_OK results are handled, so a cancelled pick or capture leaves the photos
	 * unchanged. The request code picks the profile or wallet path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Trace.d("Settings", "On Activity Result " + requestCode);
		
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == CHANGE_PROFILE_PICTURE)
			{
				/* Get the picture descriptor */
				PictureDescriptor pictureDescriptor = null;
				// Without result data the descriptor stays null; using it in the background task
				// then throws, and the catch shows the error alert.
				if (data != null)
				{
					pictureDescriptor = (PictureDescriptor) data.getParcelableExtra("pictureDescriptor");
				}
				
				/* Show the loading message */
				Bundle bundle = new Bundle();
				bundle.putString("message", getResources().getString(R.string.settings_profile_photo_updating));
				// Shows dialog 0 with the message; the finally block removes it whether the upload
				// succeeds or fails.
				getSupportActivity().showDialog(0, bundle);
				
				/* Take the rest to background */
				final PictureDescriptor descriptor = pictureDescriptor;
				// The decode, write and upload all run on a low-priority background thread.
				GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
					
					@Override
					public void run()
					{
						try
						{
								/* Get the user */
								final User user = User.getInstance(getSupportActivity());
								
								/* Create it for the profile */
								Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), Uri.fromFile(new File(descriptor.getPath())), (int)(200*getResources().getDisplayMetrics().density));
								
								/* Delete the old file */
								File toDelete = new File(descriptor.getPath());
								// The image was decoded above at a size of (int)(200 * density),
								// for example 400 at density 2.0, so the source file is deleted
								// before the resized copy is saved under the user's ID.
								toDelete.delete();
			
								/* Save the bitmap out */
								String path = JulietUtilities.writeBitmapToID(getSupportActivity(), bitmap, user.userID);
							
								/* Release the bitmap */
								bitmap.recycle();
								
								/* Upload the new photo */
								Romeo romeo = Romeo.getInstance(getSupportActivity());
								// Uploads the saved file; a failed response is turned into an
								// exception so it shares the catch path with decode and write
								// errors.
								JulietResponse response = romeo.sendProfilePhoto(path);
								if (!response.didSucceed())
								{
									throw new Exception(response.getErrorMessage());
								}
								HashMap<String, String> parameters = new HashMap<String, String>();
								parameters.put("Source", "Settings Profile");
								Analytics.logEvent("PROFILE_PHOTO_CHANGE", parameters);
								
						} 
						catch (Exception exception)
						{
							// Posting to the view runs the alert on the UI thread, because this
							// catch block runs on the background thread.
							getView().postDelayed(new Runnable() {
								public void run()
								{
									/* Tell them something went wrong */
									AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
									builder.setTitle(R.string.profile_photo);
									builder.setMessage(R.string.profile_photo_change_error);
									builder.setPositiveButton(R.string.ok, null);
									builder.create().show();									
								}
							}, 50);
						} 
						finally
						{
							/* Clear the loading screen */
							getSupportActivity().removeDialog(0);
						}
					}
				});
			}
			else if (requestCode == CHANGE_WALLET_PICTURE)
			{
				/* Get the picture descriptor */
				PictureDescriptor pictureDescriptor = null;
				if (data != null)
				{
					pictureDescriptor = (PictureDescriptor) data.getParcelableExtra("pictureDescriptor");
				}

				/* Show the loading message */
				Bundle bundle = new Bundle();
				bundle.putString("message", getResources().getString(R.string.settings_wallet_photo_updating));
				// Same progress dialog ID as the profile path, with a wallet-specific message.
				getSupportActivity().showDialog(0, bundle);
				
				final PictureDescriptor descriptor = pictureDescriptor;
				GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
					
					@Override
					public void run()
					{
						try
						{
							/* Get the user */
							final User user = User.getInstance(getSupportActivity());
							
							/* Create it for the wallet */
							Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), Uri.fromFile(new File(descriptor.getPath())), (int)(500*getResources().getDisplayMetrics().density));
							
							/* Delete the old file */
							File toDelete = new File(descriptor.getPath());
							// The wallet image is decoded at (int)(500 * density), for example 750
							// at density 1.5, and the source is deleted once decoded.
							toDelete.delete();
		
							/* Save the bitmap out */
							String walletFile = MediaHelper.getFileUriForUserWalletPicture(getSupportActivity(), user.userID).substring(7);
							// Written to the path derived from the user's wallet picture URI, and
							// the returned path is what gets uploaded.
							String path = JulietUtilities.writeBitmapToFile(getSupportActivity(), bitmap, walletFile);
						
							/* Release the bitmap */
							bitmap.recycle();
							
							/* Upload the new photo */
							Romeo romeo = Romeo.getInstance(getSupportActivity());
							final JulietResponse response = romeo.sendWalletPhoto(path);
							// A failed wallet upload throws so the catch below shows the wallet
							// error alert.
							if (!response.didSucceed())
							{
								throw new Exception(response.getErrorMessage());
							}
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put("Source", "Settings Wallet Photo");
							Analytics.logEvent("WALLET_PHOTO_CHANGE", parameters);
								
						} 
						catch (Exception exception)
						{
							// Shows the wallet error on the UI thread through the view's handler;
							// the progress dialog is still removed in the finally block.
							getView().postDelayed(new Runnable() {
								public void run()
								{
									/* Tell them something went wrong */
									AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
									builder.setTitle(R.string.wallet_photo);
									builder.setMessage(R.string.wallet_photo_change_error);
									builder.setPositiveButton(R.string.ok, null);
									builder.create().show();									
								}
							}, 50);
						} 
						finally
						{
							/* Clear the loading screen */
							getSupportActivity().removeDialog(0);
						}
					}
				});
			}
		}
	}
}
