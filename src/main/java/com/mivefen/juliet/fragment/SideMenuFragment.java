/*
 * Builds and drives a slide-out menu: a profile header with photo, name and location, an
 * expandable list whose first group shows a selection of dates plus a row of two buttons, five
 * further menu rows, and two footer panels of help and share buttons. Most view lookup and
 * listener wiring runs in a block posted 500 ms after onCreateView, so fields such as nameView,
 * locationView, sideMenuAdapter and the footer groups stay null until it runs, and several methods
 * check for that. Navigation choices go to the Delegate set by setDelegate. The fragment itself
 * uploads a new profile photo in onActivityResult and toggles city sharing. A local broadcast
 * receiver, registered in onResume and removed in onPause, refreshes the header, list and badges
 * when user, location, photo or badge data change.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.ImageSelectActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.camera.PictureDescriptor;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.service.CitySharingService;
import com.mivefen.juliet.view.ContentRelativeLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONObject;

public class SideMenuFragment extends BaseFragment {

	private static final String TAG = "SideMenuFragment";
	/**
	 * Key in the default SharedPreferences that records whether the Dates group (group 0) is
	 * expanded. The collapse and expand listeners write it, and both the delayed setup and
	 * onConfigurationChanged read it to restore the state.
	 */
	private static final String DATES_OPEN = "datesOpen";
	/**
	 * Request code passed to the delegate along with the photo-picking intent. onActivityResult
	 * processes a result only when it carries this code.
	 */
	private static final int CHANGE_PROFILE_PICTURE = 6;

	public static final String SIDE_MENU_TABLET_MODE = "tabletMode";

	/**
	 * Callbacks through which the menu hands the user's navigation choices to its host.
	 * sideMenuDidSelectProfilePhoto receives a ready intent and the CHANGE_PROFILE_PICTURE request
	 * code, so starting the activity is left to the host.
	 */
	public interface Delegate {
		public void sideMenuDidSelectNewDate();
		public void sideMenuDidSelectDatesList();
		public void sideMenuDidSelectTodoList();
		public void sideMenuDidSelectMoments();
		public void sideMenuDidSelectStickerStore();
		public void sideMenuDidSelectDate(String id);
		public void sideMenuDidSelectSettings();
		public void sideMenuDidSelectWhatsNew();
		public void sideMenuDidFinish();
		public void sideMenuDidSelectFAQ();
		public void sideMenuDidSelectPrivacy();
		public void sideMenuDidSelectTerms();
		public void sideMenuDidSelectContact();
		public void sideMenuDidSelectSMS();
		public void sideMenuDidSelectEMail();
		public void sideMenuDidSelectReview();
		public void sideMenuDidSelectProfilePhoto(Intent intent, int resultCode);
	}

	/**
	 * Can be null. The list-row and photo-dialog handlers check it, but the footer help and share
	 * buttons call it directly, so setDelegate must run before those buttons can be tapped.
	 */
	private Delegate delegate;

	private ExpandableListView sideMenuListView;
	private SideMenuAdapter sideMenuAdapter;
	private View sideMenuHeaderView;

	// broadcast receiver
	private LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Created once with the fragment and reused for every registration in onResume and
	 * unregistration in onPause.
	 */
	private LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();

	private TextView nameView;
	private TextView nameViewLandscape;
	private TextView locationView;
	private TextView locationViewLandscape;
	private ImageView avatarView;
	private ImageView avatarViewLandscape;
	private ImageView profileBackground;
	private FrameLayout helpButtonSideMenuFrame;
	private LinearLayout helpButtonGroup;
	private Button footerHelpButton;
	private FrameLayout footerHelpButtonLayout;
	private FrameLayout shareButtonSideMenuFrame;
	private LinearLayout shareButtonGroup;
	private Button footerShareButton;
	private FrameLayout footerShareButtonLayout;
	
	private Button faqButton;
	private Button privatePolicyButton;
	private Button tosButton;
	private Button contactUsButton;
	private TextView shareTextView;
	private Button smsButton;
	private Button emailButton;
	private Button reviewButton;

	private ContentRelativeLayout entireContent;
	/**
	 * Opacity set from outside through setContentAlpha. fadeContent multiplies it with
	 * bottomMenuBackgroundAlpha to get the list's alpha.
	 */
	private float contentAlpha = 1f;
	/**
	 * Animated toward 0.2 when a footer panel opens and back toward 1 when it closes, starting
	 * each time from its current value.
	 */
	private float bottomMenuBackgroundAlpha = 1f;

	/**
	 * User singleton captured when the view is created. The header, photo and city-sharing code
	 * read this reference, while refresh, updateSideMenuDisplay and the adapter call
	 * User.getInstance again.
	 */
	private User user;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.side_menu, container, false);

		entireContent = (ContentRelativeLayout) view.findViewById(R.id.entireContent);
		sideMenuListView = (ExpandableListView) view.findViewById(R.id.sideMenuListView);
		user = User.getInstance(getSupportActivity());
		
		// Header
		sideMenuHeaderView = inflater.inflate(R.layout.side_header, null, false);
		avatarView = ((ImageView) sideMenuHeaderView.findViewById(R.id.photo));
		profileBackground = (ImageView) view.findViewById(R.id.profileBackground);
		// The DARKEN filter is set on the background image view before any picture is loaded, so
		// every bitmap Picasso later puts there is darkened.
		ColorFilter filter = new PorterDuffColorFilter(0x66222222, PorterDuff.Mode.DARKEN);
		profileBackground.setColorFilter(filter);
		avatarViewLandscape = ((ImageView) sideMenuHeaderView.findViewById(R.id.photoLandscape));
		
		// The whole block runs on the UI thread 500 ms later. Until then the header text views,
		// footer panels, buttons and adapter are unset, and refresh, updateSideMenuDisplay,
		// hideHelpLayout and hideShareLayout guard against that.
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

			@Override
			public void run() {
				nameView = ((TextView) sideMenuHeaderView.findViewById(R.id.title));
				nameViewLandscape = ((TextView) sideMenuHeaderView.findViewById(R.id.titleLandscape));
				locationView = ((TextView) sideMenuHeaderView.findViewById(R.id.locationTitle));
				locationViewLandscape = ((TextView) sideMenuHeaderView.findViewById(R.id.locationTitleLandscape));
				// The initial header text comes from the User captured above. Later updates come
				// from refresh or the broadcast receiver.
				updateNameTextViews(user.name);

				updateLocationTextViews(user.location);
				// Tapping either location label toggles city sharing. The portrait and landscape
				// labels share one handler so both stay in step.
				locationView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateCitySharingSetting();
					}
				});
				locationViewLandscape.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateCitySharingSetting();
					}
				});

				// Both avatar images open the same choice dialog for a new profile photo.
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeProfilePhoto();
					}
				});

				avatarViewLandscape.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeProfilePhoto();
					}
				});

				// The header is added before setAdapter, which follows below. On older platform
				// versions ListView throws if a header is added after an adapter is set.
				sideMenuListView.addHeaderView(sideMenuHeaderView, null, false);

				helpButtonSideMenuFrame = (FrameLayout) view.findViewById(R.id.helpListViewLayout);
				helpButtonGroup = (LinearLayout) view.findViewById(R.id.helpListView);
				footerHelpButtonLayout = (FrameLayout) view.findViewById(R.id.footerLeftLayout);

				shareButtonSideMenuFrame = (FrameLayout) view.findViewById(R.id.shareListViewLayout);
				shareButtonGroup = (LinearLayout) view.findViewById(R.id.shareListView);
				footerShareButtonLayout = (FrameLayout) view.findViewById(R.id.footerRightLayout);

				// Tapping the backdrop frame around an open panel closes that panel.
				helpButtonSideMenuFrame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideHelpLayout();
					}
				});

				shareButtonSideMenuFrame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideShareLayout();
					}
				});

				footerHelpButton = (Button) entireContent.findViewById(R.id.buttonLeftFooter);
				// Toggles the help panel. Before opening it, the share panel is closed, so at most
				// one panel is open at a time.
				footerHelpButtonLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (helpButtonGroup.getVisibility() == View.GONE) {
							hideShareLayout();
							showHelpLayout();
						}
						else {
							hideHelpLayout();
						}
					}
				});

				footerShareButton = (Button) entireContent.findViewById(R.id.buttonRightFooter);
				// Mirrors the help toggle: it closes the help panel before opening the share
				// panel.
				footerShareButtonLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (shareButtonGroup.getVisibility() == View.GONE) {
							hideHelpLayout();
							showShareLayout();
						}
						else {
							hideShareLayout();
						}
					}
				});

				// Help buttons
				faqButton = (Button) entireContent.findViewById(R.id.faqButton);
				faqButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectFAQ();
					}
				});

				privatePolicyButton = (Button) entireContent.findViewById(R.id.privatePolicyButton);
				privatePolicyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectPrivacy();
					}
				});
				tosButton = (Button) entireContent.findViewById(R.id.tosButton);
				tosButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectTerms();
					}
				});
				contactUsButton = (Button) entireContent.findViewById(R.id.contactUsButton);
				contactUsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectContact();
					}
				});

				// Share buttons
				shareTextView = (TextView) entireContent.findViewById(R.id.shareTextView);
				// The share panel's caption is set in code rather than taken from the layout.
				shareTextView.setText(R.string.side_menu_share_dialog_message);

				smsButton = (Button) entireContent.findViewById(R.id.smsButton);
				smsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectSMS();
					}
				});

				emailButton = (Button) entireContent.findViewById(R.id.emailButton);
				emailButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectEMail();
					}
				});

				reviewButton = (Button) entireContent.findViewById(R.id.reviewButton);
				reviewButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delegate.sideMenuDidSelectReview();
					}
				});

				// SideMenuDataSource
				sideMenuAdapter = new SideMenuAdapter(getSupportActivity());
				sideMenuListView.setAdapter(sideMenuAdapter);
				sideMenuListView.setGroupIndicator(null);
				// Returning false leaves the list's default behaviour in place, so tapping group 0
				// expands or collapses it. Only group 0 has children.
				sideMenuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						// return true to prevent the group from expanding the view
						return false;
					}
				});

				sideMenuListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(int groupPosition) {
						// commit writes synchronously, so the stored state is up to date before
						// the next configuration change reads it.
						PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).edit().putBoolean(DATES_OPEN, false).commit();
					}
				});

				sideMenuListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).edit().putBoolean(DATES_OPEN, true).commit();
					}
				});

				// Restores the last expanded state of the Dates group. The default is collapsed.
				if (PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).getBoolean(DATES_OPEN, false)) {
					sideMenuListView.expandGroup(0);
				}

				// Builds menuDateItems from the user's dates and redraws the list. Without this
				// call, group 0 would show only the button row.
				sideMenuAdapter.notifyDataSetChanged();
				// These hides act only if the layout shows the panels as visible. In that case
				// they collapse the panels and fade the list back to full opacity.
				hideHelpLayout();
				hideShareLayout();
			}
		}, 500);

		// Returns before the delayed wiring above has run.
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Update profile photo
		if (user.photoURL != null) {
			updateProfilePhoto();
		}
		
		IntentFilter filter = new IntentFilter();
		// The receiver also handles intents whose int extra "action" equals
		// JulietConfig.USER_UPDATED. Such intents reach it only through one of these actions, such
		// as this one.
		filter.addAction("com.mivefen.juliet.user_updates");
		filter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
		filter.addAction("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
		filter.addAction("intent.action.LOCATION_UPDATED");
		filter.addAction("intent.action.CITY_SHARING_NOT_SUPPORTED");
		filter.addAction("intent.action.BADGE_SIDE_MENU_UPDATED");

		// The manager is fetched lazily. onPause does the same, so either method can be the first
		// to need it.
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		}
		localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		}
		// Matches the registration in onResume, so broadcasts update the menu only while the
		// fragment is resumed.
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
	}
	
	/**
	 * Closes both footer panels. Each panel that was open starts a fade of the list back to full
	 * opacity.
	 */
	public void onClose() {
		hideHelpLayout();
		hideShareLayout();
	}

	/**
	 * Refreshes the header and list from the current User singleton. The name update does nothing
	 * before the delayed setup, and the adapter and location steps are guarded explicitly. The
	 * photo load always runs.
	 */
	public void refresh() {
		updateNameTextViews(User.getInstance(getSupportActivity()).name);

		if (sideMenuAdapter != null) {
			sideMenuAdapter.notifyDataSetChanged();
		}

		updateProfilePhoto();

		if (locationView != null) {
			updateLocationTextViews(User.getInstance(getSupportActivity()).location);		
		}
	}
	
	/**
	 * Shows a two-item dialog. Item 0 builds an intent for ImageSelectActivity and item 1 one for
	 * CameraActivity, both with the same extras, and hands it to the delegate with
	 * CHANGE_PROFILE_PICTURE. With no delegate set, choosing an item does nothing.
	 */
	public void changeProfilePhoto() {
		final CharSequence[] items = {
				getSupportActivity().getResources().getString(R.string.moments),
				getSupportActivity().getResources().getString(R.string.camera_camera) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		builder.setTitle(R.string.profile_photo);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0: /* Moments */
					if (delegate != null) {
						delegate.sideMenuDidSelectProfilePhoto(
								new Intent(getSupportActivity(), ImageSelectActivity.class)
								.putExtra("pictureShowSecret", false)
								.putExtra("openFrontCamera", true), CHANGE_PROFILE_PICTURE);
					}
					break;

				case 1: /* Take Picture */
					if (delegate != null) {
						delegate.sideMenuDidSelectProfilePhoto(
								new Intent(getSupportActivity(), CameraActivity.class)
								.putExtra("pictureShowSecret", false)
								.putExtra("openFrontCamera", true), CHANGE_PROFILE_PICTURE);
					}
					break;

				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Issues three Picasso loads of the same local file URI built from user.userID. The portrait
	 * and landscape avatars get the profile-picture transformation and fall back to me_default on
	 * error. The header background gets the blurred transformation and sets no error drawable.
	 */
	public void updateProfilePhoto() {
		Picasso.with(getSupportActivity())
		.load(MediaHelper.getFileUriForUserProfilePicture(
				getSupportActivity(), user.userID))
				.noFade()
				.transform(MediaHelper.getProfilePictureTransformation(getSupportActivity(),
						user, true))
						.error(R.drawable.me_default)
						.into(avatarView);

		Picasso.with(getSupportActivity())
		.load(MediaHelper.getFileUriForUserProfilePicture(
				getSupportActivity(), user.userID))
				.noFade()
				.transform(MediaHelper.getProfilePictureTransformation(getSupportActivity(),
						user, true))
						.error(R.drawable.me_default)
						.into(avatarViewLandscape);

		Picasso.with(getSupportActivity())
		.load(MediaHelper.getFileUriForUserProfilePicture(
				getSupportActivity(), user.userID))
				.noFade()
				.transform(MediaHelper.getBlurredProfilePictureTransformation(getSupportActivity(),
						user))
						.into(profileBackground);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Below Honeycomb the value is discarded. Otherwise it is stored and applied at once with the
	 * current panel fade. For example, 0.5 while a panel is fully open (0.2) gives the list an
	 * alpha of 0.1.
	 */
	public void setContentAlpha(float contentAlpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.contentAlpha = contentAlpha;
			fadeContent();
		}
	}

	/**
	 * Switches which header variant is visible, then resets the adapter. Setting the adapter again
	 * makes the list rebuild its rows and drops the expanded state, so group 0 is re-expanded from
	 * the stored preference. A NullPointerException from expandGroup is printed rather than
	 * propagated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sideMenuHeaderView.findViewById(R.id.headerLandscape).setVisibility(View.VISIBLE);
			sideMenuHeaderView.findViewById(R.id.headerPortrait).setVisibility(View.GONE);
		}
		else {
			sideMenuHeaderView.findViewById(R.id.headerPortrait).setVisibility(View.VISIBLE);
			sideMenuHeaderView.findViewById(R.id.headerLandscape).setVisibility(View.GONE);
		}

		sideMenuListView.setAdapter(sideMenuAdapter);
		sideMenuListView.setGroupIndicator(null);

		if (PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).getBoolean(DATES_OPEN, false)) {
			try {
				sideMenuListView.expandGroup(0);
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful results are handled. The host is cast to BaseActivity and granted
		// passcode access for any OK result, before the request code is checked.
		if (resultCode == Activity.RESULT_OK) {

			((BaseActivity) getSupportActivity()).grantPasscodeAccess();

			if (requestCode == CHANGE_PROFILE_PICTURE) {

				// With a null data intent the descriptor is null. pictureDescriptor.getPath() in
				// the background task then throws inside its try, and the flow ends in the error
				// dialog.
				final PictureDescriptor pictureDescriptor = data != null
						? (PictureDescriptor) data.getParcelableExtra("pictureDescriptor")
								: null;

				Bundle bundle = new Bundle();
				bundle.putString("message", getSupportActivity().getResources().getString(R.string.settings_profile_photo_updating));
				// Dialog id 0 with a message bundle is shown while the upload runs. The finally
				// block below removes it.
				getSupportActivity().showDialog(0, bundle);

				GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {

					@Override
					public void run() {

						try {
							User user = User.getInstance(getSupportActivity());

							// The target size is 200 density-independent pixels converted to
							// pixels. For example, a density of 2.0 gives 400.
							int size = (int) (200 * getSupportActivity().getResources().getDisplayMetrics().density);
							Bitmap bitmap =
									JulietUtilities.getRotationAdjustedImage(
											getSupportActivity(), Uri.fromFile(new File(pictureDescriptor.getPath())), size);					

							// Delete the temp file
							new File(pictureDescriptor.getPath()).delete();

							// The bitmap is written under the user's ID and recycled immediately
							// after, because only the written file path is used from here on.
							String writtenFilePath
							= JulietUtilities.writeBitmapToID(getSupportActivity(), bitmap, user.userID);

							bitmap.recycle();

							JulietResponse response
							= Romeo.getInstance(getSupportActivity()).sendProfilePhoto(writtenFilePath);

							// A failed server response is turned into an exception so that the
							// same catch block handles it as a local error. Analytics are logged
							// only on success.
							if (!response.didSucceed()) {
								throw new Exception(response.getErrorMessage());
							}
							else {
								HashMap<String,String> params = new HashMap<String,String>();
								params.put("Source", "Sidemenu");
								Analytics.logEvent("PROFILE_PHOTO_CHANGE", params);
							}

							// Picasso loads into views, so the refresh is posted to the UI thread.
							getSupportActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updateProfilePhoto();
								}
							});

						} catch (Exception e) {
							// The error dialog is posted 50 ms later through the fragment's view,
							// which runs it on the UI thread.
							getView().postDelayed(new Runnable() {

								@Override
								public void run() {

									AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
									builder.setTitle(R.string.profile_photo);
									builder.setMessage(R.string.profile_photo_change_error);
									builder.setPositiveButton(R.string.ok, null);
									AlertDialog dialog = builder.create();
									dialog.show();
								}
							}, 50);
							e.printStackTrace();

						} finally {
							// The host is cast to TimelineActivity here, and dialog 0 is removed
							// only when that activity's currentDialog is showing. This runs on
							// success and on failure.
							if (((TimelineActivity) getSupportActivity()).currentDialog != null && ((TimelineActivity) getSupportActivity()).currentDialog.isShowing()) {
								getSupportActivity().removeDialog(0);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Does nothing before the delayed setup or when the panel is already hidden. Each real hide
	 * starts a fade back to full opacity and clears the footer button's background.
	 */
	private void hideHelpLayout() {
		if (helpButtonGroup != null && helpButtonGroup.getVisibility() == View.VISIBLE) {
			fadeInContent();
			helpButtonGroup.setVisibility(View.GONE);
			helpButtonSideMenuFrame.setVisibility(View.GONE);
			footerHelpButtonLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void hideShareLayout() {
		if (shareButtonGroup != null && shareButtonGroup.getVisibility() == View.VISIBLE) {
			fadeInContent();
			shareButtonGroup.setVisibility(View.GONE);
			shareButtonSideMenuFrame.setVisibility(View.GONE);
			footerShareButtonLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Has no null guards. It is reached only from the footer listener created in the delayed
	 * setup, after the views it touches are assigned.
	 */
	private void showHelpLayout() {
		fadeOutContent();
		helpButtonGroup.setVisibility(View.VISIBLE);
		helpButtonSideMenuFrame.setVisibility(View.VISIBLE);
		footerHelpButtonLayout.setBackgroundColor(0x73000000);
	}

	private void showShareLayout() {
		fadeOutContent();
		shareButtonGroup.setVisibility(View.VISIBLE);
		shareButtonSideMenuFrame.setVisibility(View.VISIBLE);
		footerShareButtonLayout.setBackgroundColor(0x73000000);
	}

	/**
	 * Animates bottomMenuBackgroundAlpha linearly from its current value to 0.2 over 150 ms, and
	 * reapplies the list alpha on every frame. Because it starts from the current value, reversing
	 * a half-finished fade continues from where it was.
	 */
	@SuppressLint("NewApi")
	private void fadeOutContent() {
		ValueAnimator fadeOutAnim = ValueAnimator.ofFloat(bottomMenuBackgroundAlpha, 0.2f); 
		fadeOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				bottomMenuBackgroundAlpha = (Float) animation.getAnimatedValue();
				fadeContent();
			}
		});
		fadeOutAnim.setInterpolator(new LinearInterpolator());
		fadeOutAnim.setDuration(150).start();
	}

	/**
	 * Same as fadeOutContent, but the target is 1, which fully undoes the panel fade.
	 */
	@SuppressLint("NewApi")
	private void fadeInContent() {
		ValueAnimator fadeInAnim = ValueAnimator.ofFloat(bottomMenuBackgroundAlpha, 1f); 
		fadeInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				bottomMenuBackgroundAlpha = (Float) animation.getAnimatedValue();
				fadeContent();
			}
		});
		fadeInAnim.setInterpolator(new LinearInterpolator());
		fadeInAnim.setDuration(150).start();
	}

	/**
	 * A zero-duration animator applies the product of the two alpha factors to the list
	 * immediately, going through the animation library rather than the View alpha API.
	 */
	@SuppressLint("NewApi")
	private void fadeContent() {
		ObjectAnimator.ofFloat(sideMenuListView, "alpha", bottomMenuBackgroundAlpha * contentAlpha)
		.setDuration(0).start();
	}
	
	/**
	 * Updates only after both views are assigned by the delayed setup. Before that the call is
	 * ignored.
	 */
	private void updateNameTextViews(String newName) {
		if (nameView != null && nameViewLandscape != null) {
			nameView.setText(newName);
			nameViewLandscape.setText(newName);
		}
	}
	
	/**
	 * If sharing is off or the location is null, the label asks the user to tap to share. An empty
	 * JSON object means the location is still being acquired. Otherwise the present city, state
	 * and country are joined with ", ", and a country equal to "US" in any case is left out. For
	 * example, city Austin, state TX, country US gives "Austin, TX", and city Lyon, country FR
	 * gives "Lyon, FR". The label views are not null-checked, so callers must ensure the delayed
	 * setup has run.
	 */
	private void updateLocationTextViews(JSONObject newLocation) {
		Preferences preferences = Preferences.getInstance(getSupportActivity());
		boolean isCitySharingOn = preferences.getBoolean("share_current_city", false);
		String location = "";
		if (newLocation != null & isCitySharingOn && newLocation.length() == 0) {
			location = getSupportActivity().getResources().getString(R.string.location_acquiring);
		} else if (newLocation != null && isCitySharingOn) {

			String state = newLocation.optString("state", null);
			String city = newLocation.optString("city", null);
			String country = newLocation.optString("country", null);

			if (city != null) {
				location = city;
			}

			if (state != null) {
				if (!location.equals("")) {
					location += ", ";
				}
				location += state;
			}

			if (country != null && !country.equalsIgnoreCase("US")) {
				if (!location.equals("")) {
					location += ", ";
				}
				location += country;
			}
		}
		else {
			location = getSupportActivity().getResources().getString(R.string.location_tap_to_share);
		}
		locationView.setText(location);
		locationViewLandscape.setText(location);
	}

	/**
	 * The adapter is assigned after the header text views in the delayed setup, so once it is
	 * non-null the name and location views exist too.
	 */
	private void updateSideMenuDisplay() {
		if (sideMenuAdapter != null) {
			updateNameTextViews(User.getInstance(getSupportActivity()).name);			
			updateLocationTextViews(User.getInstance(getSupportActivity()).location);
			sideMenuAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * When sharing is on, this switches it off immediately. When it is off, the first attempt
	 * shows an explanation dialog, and later attempts skip straight to the location-provider
	 * check. If no provider is enabled, the user is offered the system location settings and
	 * sharing stays off. Otherwise the label shows "acquiring", the preference is flipped, and the
	 * service is enabled.
	 */
	public void updateCitySharingSetting() {
		final Preferences preferences = Preferences.getInstance(getSupportActivity());
		final boolean isCitySharingOn = preferences.getBoolean("share_current_city", false);
		if (!isCitySharingOn) {

			boolean warned = PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).getBoolean("CitySharingWarning", false);
			if (!warned) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setTitle(R.string.share_my_city);
				// The short description, formatted with user.other.name, is nested inside the full
				// description string.
				builder.setMessage(getString(R.string.share_my_city_full_description,
						getString(R.string.share_my_city_short_description,
								user.other.name)));
				builder.setPositiveButton(R.string.share_my_city, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The warning flag is saved as soon as the user accepts, before the
						// provider check. The explanation is therefore not shown again even if
						// location turns out to be disabled.
						PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).edit().putBoolean("CitySharingWarning", true).commit();
						// check if GPS is enabled
						if (!CitySharingService.isLocationServicesProviderEnabled(getSupportActivity())) {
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
							builder.create().show();
						} else {
							locationView.setText(R.string.location_acquiring);
							locationViewLandscape.setText(R.string.location_acquiring);
							// In this branch isCitySharingOn is false, so the preference becomes
							// true.
							preferences.setBoolean("share_current_city", !isCitySharingOn);
							sideMenuAdapter.notifyDataSetChanged();

							CitySharingService.setEnabled(getSupportActivity(), true);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			} else {
				// check if GPS is enabled
				if (!CitySharingService.isLocationServicesProviderEnabled(getSupportActivity())) {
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
					builder.create().show();
				} else {
					locationView.setText(R.string.location_acquiring);
					locationViewLandscape.setText(R.string.location_acquiring);
					preferences.setBoolean("share_current_city", !isCitySharingOn);
					sideMenuAdapter.notifyDataSetChanged();

					CitySharingService.setEnabled(getSupportActivity(), true);
				}
			}
		} else {
			locationView.setText(R.string.location_tap_to_share);
			locationViewLandscape.setText(R.string.location_tap_to_share);
			preferences.setBoolean("share_current_city", !isCitySharingOn);
			// The preference becomes false and the service is disabled. The label is set directly,
			// without waiting for a location broadcast.
			sideMenuAdapter.notifyDataSetChanged();

			CitySharingService.setEnabled(getSupportActivity(), false);
		}
	}

	/**
	 * Group 0 (Dates) has one child per selected date plus a final button row. Groups 1 to 5 are
	 * plain rows without children that open other screens through the delegate. The date selection
	 * is rebuilt each time notifyDataSetChanged is called.
	 */
	private class SideMenuAdapter extends BaseExpandableListAdapter {

		/**
		 * Takes the locale's medium date pattern and strips the year and any adjoining comma and
		 * separator. For example, "MMM d, y" becomes "MMM d".
		 */
		private final SimpleDateFormat dateFormat =
				new SimpleDateFormat(
						((SimpleDateFormat) SimpleDateFormat.
								getDateInstance(SimpleDateFormat.MEDIUM)).toLocalizedPattern().
								replaceAll(",?\\W?[Yy]+\\W?", ""));
		private final DateFormat timeFormat =
				DateFormat.getTimeInstance(DateFormat.SHORT);

		/**
		 * Upper bound on how many of today's dates are collected.
		 */
		private final int MAX_NUM_TODAY_AGENDA_DATES = 10;
		/**
		 * Target number of dates to show. If fewer are collected, the fallback below takes the
		 * first three items instead.
		 */
		private final int NORMAL_NUM_DATES = 3;

		private final ArrayList<DateItem> menuDateItems
		= new ArrayList<DateItem>(MAX_NUM_TODAY_AGENDA_DATES);

		private Context context;

		public SideMenuAdapter(Context context) {
			this.context = context;
		}

		@Override
		public void notifyDataSetChanged() {
			User user = User.getInstance(context);
			@SuppressWarnings("unchecked")
			Vector<DateItem> dateItems = (Vector<DateItem>) user.dateItems.clone();
			final int numDateItems = dateItems.size();

			int indexStartTodayAgenda = -1;
			int indexEndTodayAgenda = -1;

			GregorianCalendar todayGregCal = new GregorianCalendar();
			Date todayDate = todayGregCal.getTime();
			GregorianCalendar tmpGregCal = new GregorianCalendar();

			int numRotations = 0;
			// Moves leading null-start items to the back, at most once per item. An all-null list
			// therefore ends after numDateItems rotations, and an empty list never reaches get(0).
			// Null-start items further down are skipped by the loop below.
			while (numRotations++ < numDateItems &&
					dateItems.get(0).getStartDate() == null) {
				// move the nulls to the end of
				// the list so we can assume
				// dateItems.get(0) has a non-null start date
				dateItems.add(dateItems.remove(0));
			}

			menuDateItems.clear();

			for (int i = 0;
					i < numDateItems && menuDateItems.size() < MAX_NUM_TODAY_AGENDA_DATES;
					i++) {

				final DateItem dateItem = dateItems.get(i);
				final Date startDate = dateItem.getStartDate();

				if (startDate == null) {
					continue;
				}

				tmpGregCal.setTime(startDate);

				// Same calendar day in the device's default time zone: day, month and year must
				// all match.
				if (tmpGregCal.get(Calendar.DAY_OF_MONTH) ==
						todayGregCal.get(Calendar.DAY_OF_MONTH) &&
						tmpGregCal.get(Calendar.MONTH) ==
						todayGregCal.get(Calendar.MONTH) &&
						tmpGregCal.get(Calendar.YEAR) ==
						todayGregCal.get(Calendar.YEAR)) {

					if (indexStartTodayAgenda == -1) indexStartTodayAgenda = i;
					indexEndTodayAgenda = i;

					menuDateItems.add(dateItem);

				} else if (startDate.after(todayDate)) {

					// If today already contributes three or more items, no future items are added.
					if ((indexEndTodayAgenda - indexStartTodayAgenda + 1) >=
							NORMAL_NUM_DATES) {

						break;
					}

					menuDateItems.add(dateItem);

					if (menuDateItems.size() >= NORMAL_NUM_DATES) {

						break;
					}
				}
			}

			// With fewer than three picks, the selection is replaced by the first up to three
			// items of the rotated copy. These can be past items or null-start items.
			if (menuDateItems.size() < NORMAL_NUM_DATES) {
				menuDateItems.clear();
				if (numDateItems > 0) menuDateItems.add(dateItems.get(0));
				if (numDateItems > 1) menuDateItems.add(dateItems.get(1));
				if (numDateItems > 2) menuDateItems.add(dateItems.get(2));
			}

			// The list redraws only after menuDateItems is complete.
			super.notifyDataSetChanged();
		}

		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Packs the group into the high byte and the child into the low byte. For example,
			// group 0 child 3 gives 3, and group 1 child 2 gives 258. A recycled view is reused
			// only when its tag matches.
			int _id = (groupPosition & 0xFF) << 8 | childPosition & 0xFF;

			View v = convertView;

			if (v == null || (Integer) v.getTag() != _id) {

				// Only group 0 has children (getChildrenCount returns 0 for the others), so only
				// this layout is inflated here.
				if (groupPosition == 0) {
					v = View.inflate(context, R.layout.side_date, null);
				}

				v.setTag(_id);
			}

			if (groupPosition == 0) {

				User.getInstance(context);

				TextView title = (TextView) v.findViewById(R.id.title);
				TextView time = (TextView) v.findViewById(R.id.date);
				View dateItemLayout = v.findViewById(R.id.layoutDateItem);
				View buttonBarLayout = v.findViewById(R.id.layoutButtonBar);
				View bottomBorder = v.findViewById(R.id.bottomBorder);

				// Children 0 to size-1 show dates. The child at index size is the New Date / View
				// All Dates button row.
				final int buttonIndex = menuDateItems.size();

				if (childPosition < buttonIndex) {

					final DateItem dateItem = menuDateItems.get(childPosition);
					title.setText(dateItem.getTitle(getSupportActivity()));

					Date startDate = dateItem.getStartDate();

					if (startDate != null) {
						final GregorianCalendar todayGregCal = new GregorianCalendar();
						final GregorianCalendar tmpGregCal = new GregorianCalendar();

						tmpGregCal.setTime(startDate);

						if (tmpGregCal.get(Calendar.DAY_OF_MONTH) == todayGregCal.get(Calendar.DAY_OF_MONTH) &&
								tmpGregCal.get(Calendar.MONTH) == todayGregCal.get(Calendar.MONTH) &&
								tmpGregCal.get(Calendar.YEAR) == todayGregCal.get(Calendar.YEAR)) {

							// A yearly repeating item shows the "today" label instead of a time.
							// Other items on today's date show their start time.
							if ("year".equalsIgnoreCase(dateItem.repeat)) {
								time.setText(R.string.date_today);
							}
							else {
								time.setText(timeFormat.format(startDate.getTime()));
							}
						} else {
							// The shared formatter's zone is reset to the device default only for
							// non-yearly items. Yearly items are formatted with whatever zone the
							// formatter currently holds.
							if (!"year".equalsIgnoreCase(dateItem.repeat)) {
								dateFormat.setTimeZone(TimeZone.getDefault());
							}
							time.setText(dateFormat.format(startDate.getTime()));
						}
					} else {
						time.setText(R.string.date_not_entered);
					}

					dateItemLayout.setVisibility(View.VISIBLE);
					buttonBarLayout.setVisibility(View.GONE);

					// A border is drawn under every date except the last one, which sits directly
					// above the button row.
					if (childPosition < buttonIndex - 1) {
						bottomBorder.setVisibility(View.VISIBLE);
					} else {
						bottomBorder.setVisibility(View.GONE);
					}

					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (childPosition < buttonIndex) {
								if (delegate != null) {
									// The item is looked up in menuDateItems at click time, so a
									// rebuild between binding and clicking selects whatever item
									// is now at that position.
									delegate.sideMenuDidSelectDate(menuDateItems.get(childPosition).id);
								}
								Analytics.logEvent("SIDEMENU_DATES_DATE");
							}
						}
					});
				} else {
					dateItemLayout.setVisibility(View.GONE);
					buttonBarLayout.setVisibility(View.VISIBLE);

					// Clears the date listener that a recycled view for this position may still
					// carry.
					v.setOnClickListener(null);

					/* New Date */
					buttonBarLayout.findViewById(R.id.buttonNewDate).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (delegate != null) {
								delegate.sideMenuDidSelectNewDate();
							}
							Analytics.logEvent("SIDEMENU_DATES_NEW");
						}
					});

					/* View All Dates */
					buttonBarLayout.findViewById(R.id.buttonViewAllDates).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (delegate != null) {
								delegate.sideMenuDidSelectDatesList();
							}
							Analytics.logEvent("SIDEMENU_DATES_ALL");
						}
					});
				}
			}

			return v;
		}

		public int getChildrenCount(int groupPosition) {
			// One extra child for the button row. For example, three selected dates give four
			// children.
			return groupPosition == 0 ? menuDateItems.size() + 1 : 0;
		}

		public Object getGroup(int groupPosition) {
			return null;
		}

		public int getGroupCount() {
			// Fixed count of six groups: Dates, Lists, Moments, Store, Settings and What's New, in
			// that order.
			return 6;
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final int i = groupPosition;

			View v = convertView;

			// Views are recycled only for the same group position, because the tag holds the
			// position.
			if (v == null || (Integer) v.getTag() != groupPosition) {
				LayoutInflater LayoutInflater = (LayoutInflater) context.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = LayoutInflater.inflate(R.layout.side_item, null);
				v.setTag(groupPosition);
			}

			// Group 0's background reflects whether it is expanded. The other rows use a selector
			// drawable.
			if (groupPosition == 0) {
				if (isExpanded) {
					v.setBackgroundColor(0x73000000);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				v.setBackgroundResource(R.drawable.side_selector);
			}

			// Group 0 gets no click listener, so the list handles its expand and collapse. Other
			// rows set their own listener, which takes the click and forwards it to the delegate.
			if (groupPosition != 0) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Trace.d(TAG, "Clicked on " + i);

						switch (i) {
						case 1: /* Todo List */
							if (delegate != null) {
								delegate.sideMenuDidSelectTodoList();
							}
							Analytics.logEvent("SIDEMENU_LISTS");
							break;
						case 2: /* Moments */
							if (delegate != null) {
								delegate.sideMenuDidSelectMoments();
							}
							Analytics.logEvent("SIDEMENU_MOMENTS");
							break;
						case 3: /* Store */
							if (delegate != null) {
								delegate.sideMenuDidSelectStickerStore();
							}
							Analytics.logEvent("SIDEMENU_STORE");
							break;
						case 4: /* Settings */
							if (delegate != null) {
								delegate.sideMenuDidSelectSettings();
							}
							Analytics.logEvent("SIDEMENU_SETTINGS");
							break;
						case 5: /* What's New */
							if (delegate != null) {
								delegate.sideMenuDidSelectWhatsNew();
							}
							Analytics.logEvent("SIDEMENU_WHATS_NEW");
							break;

						}
					}
				});
			}

			ImageView logo = (ImageView) v.findViewById(R.id.itemLogo);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView badgeView = (TextView) v.findViewById(R.id.badge);
			// The badge is hidden by default and shown only for a positive count from BadgeManager
			// under the key used in each case.
			badgeView.setVisibility(View.GONE);

			switch (groupPosition) {
			case 0: /* Dates */
				logo.setImageResource(R.drawable.side_menu_dates);
				title.setText(R.string.dates);
				int dateBadgeCount = BadgeManager.getInstance(context).getBadgeCount(1);
				if (dateBadgeCount > 0) {
					badgeView.setText(String.valueOf(dateBadgeCount));
					badgeView.setVisibility(View.VISIBLE);
				}
				break;
			case 1: /* Todo List */
				logo.setImageResource(R.drawable.side_menu_todo_list);
				title.setText(R.string.lists);
				int todoListBadgeCount = BadgeManager.getInstance(context).getBadgeCount(2);
				if (todoListBadgeCount > 0) {
					badgeView.setText(String.valueOf(todoListBadgeCount));
					badgeView.setVisibility(View.VISIBLE);
				}
				break;
			case 2: /* Moments */
				logo.setImageResource(R.drawable.side_menu_moments);
				title.setText(R.string.moments);
				break;
			case 3: /* Sticker Store */
				logo.setImageResource(R.drawable.side_menu_store);
				title.setText(R.string.store);
				int storeBadgeCount = BadgeManager.getInstance(context).getBadgeCount(3);
				if (storeBadgeCount > 0) {
					badgeView.setText(String.valueOf(storeBadgeCount));
					badgeView.setVisibility(View.VISIBLE);
				}
				break;
			case 4: /* Settings */
				logo.setImageResource(R.drawable.side_menu_settings);
				title.setText(R.string.settings);
				break;
			case 5: /* What's New */
				logo.setImageResource(R.drawable.side_menu_whats_new);
				title.setText(R.string.whats_new);
				int whatsNewBadgeCount = BadgeManager.getInstance(context).getBadgeCount(4);
				if (whatsNewBadgeCount > 0) {
					badgeView.setText(String.valueOf(whatsNewBadgeCount));
					badgeView.setVisibility(View.VISIBLE);
				}
				break;
			}

			return v;
		}

		public boolean hasStableIds() {
			// Every group and child ID is 0, so the IDs are not stable.
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Actions are compared case-insensitively, and the first matching branch wins. Data,
		 * location and badge updates all refresh the header and list. A photo update reloads only
		 * the images.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivefen.juliet.action.SHARED_DATA_UPDATED".equalsIgnoreCase(action)) {
				updateSideMenuDisplay();
			} else if ("com.mivefen.juliet.action.USER_PICTURE_UPDATED".equalsIgnoreCase(action)) {
				updateProfilePhoto();
			} else if ("intent.action.LOCATION_UPDATED".equalsIgnoreCase(action)) {
				updateSideMenuDisplay();
			} else if ("intent.action.BADGE_SIDE_MENU_UPDATED".equalsIgnoreCase(action)) {
				updateSideMenuDisplay();
			} else if ("intent.action.CITY_SHARING_NOT_SUPPORTED".equalsIgnoreCase(action)) {
				// Switches city sharing off the same way as the off branch of
				// updateCitySharingSetting, and shows a toast. The location views and adapter are
				// used without null checks.
				Toast.makeText(context, "City Sharing not supported", Toast.LENGTH_LONG).show();
				locationView.setText(R.string.location_tap_to_share);
				locationViewLandscape.setText(R.string.location_tap_to_share);
				Preferences preferences = Preferences.getInstance(getSupportActivity());
				preferences.setBoolean("share_current_city", false);
				sideMenuAdapter.notifyDataSetChanged();
				CitySharingService.setEnabled(getSupportActivity(), false);
			} else if (intent.getIntExtra("action", 0) == JulietConfig.USER_UPDATED) {
				updateSideMenuDisplay();
			}
		}
	}
}
