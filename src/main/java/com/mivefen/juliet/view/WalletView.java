/*
 * Drives the home-screen wallet panel: the partner's name, status, local time and place, the
 * wallet picture, and a live-location map that can replace the bottom bar. The constructor
 * inflates the layout, wires the buttons and fills the partner views from the User singleton.
 * Later changes come through local broadcasts, which are registered only while the window is
 * visible, and through the minute tick. Starting or stopping a broadcast, or a partner
 * "start"/"stop"/"update" beacon, switches between the map and the bottom bar with
 * showMap/hideMap. Picasso targets place avatar markers on the map. The host must call
 * setMovementSpan and setOffset to position the layers as it scrolls, and should route touches
 * through dispatchTouchEvent1 so the gesture detector sees them.
 */
package com.mivefen.juliet.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.service.LiveBeaconService;

import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the behaviour for the wallet. The wallet is the part of the home
 * screen which shows the partner's info and the location view.
 */
public class WalletView extends RelativeLayout {
	/**
	 * Period, in milliseconds, of the timer that refreshes the broadcast countdown; it is also the
	 * delay before the first refresh.
	 */
	private final static int LOCATION_TIME_UPDATE_INTERVAL = 1000;

	/**
	 * Camera zoom used when only one marker is on the map; showMap zooms to one level below it
	 * before any marker exists.
	 */
	private final static int ZOOM_LEVEL_FOR_ONE_MARKER = 17;

	/**
	 * Optional receiver of user actions; every call site checks it for null, so with no delegate
	 * the taps do nothing.
	 */
	private Delegate delegate;

	/**
	 * Receives the system minute tick. It is registered and unregistered together with the local
	 * receiver in onWindowVisibilityChanged.
	 */
	private GlobalBroadcastReceiver globalBroadcastReceiver = new GlobalBroadcastReceiver();

	/**
	 * The countdown timer while a broadcast runs, or null. Each start cancels any earlier timer
	 * first, so at most one is scheduled.
	 */
	private Timer updateLocationTimeTimer;

	/**
	 * Default scroll span until setMovementSpan replaces it; setOffset hides the bottom layout at
	 * or below minSpan.
	 */
	private int minSpan = 100;

	private int maxSpan = 300;

	/**
	 * Lowest position the bottom layout may reach when adjustBottom(true) is set.
	 */
	private int maxBottomSpan = maxSpan;

	/**
	 * Derived from the two spans; setMovementSpan recomputes it so it never goes stale.
	 */
	private int spanDistance = maxSpan - minSpan;

	/**
	 * Wallet offset base, (maxSpan - maxBottomSpan) / 2; for example, 300 and 200 give 50.
	 */
	private int baseOffset = 0;

	/**
	 * Tracks whether the instructions overlay is up, so setOffset fades it only while it is
	 * showing.
	 */
	private boolean _isInstructionsShowing = false;

	private boolean _isMapShowing = false;

	/**
	 * Set by the touch listener on the "fake" view and read by dispatchTouchEvent1 to decide
	 * whether a dispatched touch counts as consumed.
	 */
	private boolean fakeHack = false;

	/**
	 * Stays null until createMap finds Play services and gets a map; marker methods check it
	 * before use.
	 */
	private GoogleMap map = null;

	private MapView mapView = null;

	private Transformation profileCircleTransformation = null;

	private Transformation profileOtherCircleTransformation = null;

	/**
	 * True between a partner "start" or "update" beacon and a "stop" beacon. It chooses between
	 * showMap and hideMap when the own broadcast ends.
	 */
	private boolean _isPartnerPushingLocation = false;

	/**
	 * When true, setOffset clamps the bottom layout's position to maxBottomSpan.
	 */
	private boolean _adjustBottomLayout = false;

	/**
	 * Gate for showMap and hideMap; it is set only when getMap returned a map.
	 */
	private boolean _isMapCreated = false;

	private Context context = null;

	/**
	 * Long date with short time in the default locale, used for the partner's local time.
	 */
	private final Format dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

	/**
	 * Kept in fields so each marker target stays referenced for as long as its Picasso load runs,
	 * and so its marker and position persist between updates.
	 */
	private LocationMarkerTarget userPicassoTarget;
	private LocationMarkerTarget partnerPicassoTarget;

	/**
	 * Indexed by the partner's status code in updateHeaderStatus, so the order of the array in the
	 * constructor is the code mapping.
	 */
	private String[] headerStatuses;

	private ImageView walletLayout;
	private ContentFrameLayout walletLayoutWrapper;
	private ContentRelativeLayout bottomLayout;
	private RelativeLayout bottomBaseLayout;
	private RelativeLayout bottomLocationLayout;
	private TextView locationStatus;
	private TextView locationAddress;
	private ContentFrameLayout bottomBackground;
	private ContentFrameLayout fakeBackground;
	private FrameLayout walletInstructions;
	private ImageView instructionClose;
	private ImageView homeButton;
	private TextView badge;
	private ImageView avatarView;
	private ImageView locationStreaming;
	private ImageView call;
	private ImageView locationCall;
	private ImageView startLocation;
	private ImageView stopLocation;
	private TextView partnerLocation;
	private TextView partnerTime;
	private TextView partnerName;
	private TextView partnerStatus;
	private ImageView partnerStatusIndicator;
	private TextView instructionMessage;

	/**
	 * Refreshed from User.getInstance in most update methods, so it reflects the latest singleton
	 * state.
	 */
	private User user;

	/**
	 * Gets touches only through dispatchTouchEvent1, after the normal dispatch has declined them.
	 */
	private WalletGestureDetector gestureDetector;

	/**
	 * Local broadcasts from within the app; the receiver is attached only while the window is
	 * visible.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private LocalBroadcastReceiver localBroadcastReceiver;

	/**
	 * Callbacks for wallet actions. Both call buttons, the home button, a plain tap (toggle) and a
	 * long press without scrolling (wallet photo) forward here.
	 */
	public static interface Delegate {
		public void walletDidSelectHide();

		public void walletDidSelectShow();

		public void walletDidSelectToggle();

		public void walletDidSelectCall();

		public void walletDidSelectHome();

		public void walletDidSelectWalletPhoto();
	}

	/**
	 * Default constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public WalletView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// Must be assigned before the marker targets below are built, because their constructor
		// reads the outer context field to decode and scale the default bitmaps.
		this.context = context;

		this.userPicassoTarget = new LocationMarkerTarget(R.drawable.me_default);
		this.partnerPicassoTarget = new LocationMarkerTarget(R.drawable.partner_default);

		View view = View.inflate(context, R.layout.wallet, this);

		// Touching this view only raises fakeHack and reports the touch as consumed;
		// dispatchTouchEvent1 then turns that into "not consumed".
		View fake = view.findViewById(R.id.fake);
		fake.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WalletView.this.fakeHack = true;
				return true;
			}

		});

		// Position equals status code: 0 online, 1 minimized, through 11 location. Codes of 12 or
		// more fall back to 0 in updateHeaderStatus.
		this.headerStatuses = new String[] { context.getResources().getString(R.string.header_status_online),
				context.getResources().getString(R.string.header_status_minimized),
				context.getResources().getString(R.string.header_status_take_photo),
				context.getResources().getString(R.string.header_status_take_video),
				context.getResources().getString(R.string.header_status_sketch),
				context.getResources().getString(R.string.header_status_typing),
				context.getResources().getString(R.string.header_status_thumbkiss),
				context.getResources().getString(R.string.header_status_live_sketch),
				context.getResources().getString(R.string.header_status_calendar),
				context.getResources().getString(R.string.header_status_todo_list),
				context.getResources().getString(R.string.header_status_record_audio),
				context.getResources().getString(R.string.header_status_location), };

		// The wallet. This is the picture of the noir wallet, which will show
		// the user's wallet picture if provided.
		this.walletLayout = (ImageView) view.findViewById(R.id.walletLayout);
		// The wallet 'cutter'. This is the wrapper which determines when the
		// wallet should be visible or hidden
		this.walletLayoutWrapper = (ContentFrameLayout) view.findViewById(R.id.walletLayoutWrapper);
		// The layout containing the partner avatar/status and actions buttons
		this.bottomLayout = (ContentRelativeLayout) view.findViewById(R.id.bottomLayout);
		// The base bottom layout, which shows the partner avatar/status and
		// action buttons
		this.bottomBaseLayout = (RelativeLayout) view.findViewById(R.id.bottomBaseLayout);
		// The map layout for live location sharing
		this.bottomLocationLayout = (RelativeLayout) view.findViewById(R.id.bottomLocationLayout);
		// The location status (broadcasting time left)
		this.locationStatus = (TextView) view.findViewById(R.id.locationStatus);
		// The location address (distance or nearby street address)
		this.locationAddress = (TextView) view.findViewById(R.id.locationAddress);
		// Transparent fade which adds white when scrolling past half span
		this.bottomBackground = (ContentFrameLayout) view.findViewById(R.id.bottomBackground);
		// Second fade from 50% to 100%
		this.fakeBackground = (ContentFrameLayout) view.findViewById(R.id.fakeBackground);
		// The instruction layout, which shows helpful tooltips.
		this.walletInstructions = (FrameLayout) view.findViewById(R.id.walletInstructions);
		// The close button on the instructions layout
		this.instructionClose = (ImageView) view.findViewById(R.id.instructionClose);
		// The home icon
		this.homeButton = (ImageView) view.findViewById(R.id.homeButton);
		// The home icon's badge to notify the user of new notifications
		this.badge = (TextView) view.findViewById(R.id.badge);
		// The avatar of the partner
		this.avatarView = (ImageView) view.findViewById(R.id.avatarView);
		// The little indicator icon on top of the partner avatar that indicates
		// if the partner is broadcasting their location
		this.locationStreaming = (ImageView) view.findViewById(R.id.locationStreaming);
		// The call button
		this.call = (ImageView) view.findViewById(R.id.call);
		// The call button on the location bar
		this.locationCall = (ImageView) view.findViewById(R.id.locationCall);
		// The start broadcast button
		this.startLocation = (ImageView) view.findViewById(R.id.startLocation);
		// The stop broadcast button
		this.stopLocation = (ImageView) view.findViewById(R.id.stopLocation);
		// The partner's city, state and country
		this.partnerLocation = (TextView) view.findViewById(R.id.partnerLocation);
		this.partnerTime = (TextView) view.findViewById(R.id.partnerTime);
		// The partner's name
		this.partnerName = (TextView) view.findViewById(R.id.partnerName);
		// The message that shows below the partner's name. This is where
		// "the partner is typing..." would show
		this.partnerStatus = (TextView) view.findViewById(R.id.partnerStatus);
		// The little icon that shows before the partner's status
		this.partnerStatusIndicator = (ImageView) view.findViewById(R.id.partnerStatusIndicator);
		// The message that shows in the instruction message. This references
		// the partner's name, so it is set once the partner is known
		this.instructionMessage = (TextView) view.findViewById(R.id.instructionMessage);

		// The partner may not exist yet; the instructions text is filled here only when it does,
		// and updateViewWithUser fills it later.
		this.user = User.getInstance(this.getContext());

		if (this.user.other != null) {
			this.instructionMessage.setText(this.getResources().getString(R.string.wallet_instructions_message,
					this.user.other.name));
		}

		this.mapView = (MapView) view.findViewById(R.id.mapview);

		this._isMapCreated = false;

		// The flag is still false at this point, so the streaming indicator always starts
		// invisible.
		if (this._isPartnerPushingLocation)
			this.locationStreaming.setVisibility(View.VISIBLE);
		else
			this.locationStreaming.setVisibility(View.INVISIBLE);

		// Instantiate the gesture detector
		this.gestureDetector = new WalletGestureDetector(context, new GestureListener());

		// Setup some default values.

		this.walletLayout.setImageResource(R.drawable.wallet_default);

		// Each click listener below runs on the UI thread; the call, home and toggle actions go to
		// the delegate only if one is set.
		this.instructionClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideInstructions();
			}
		});

		this.locationCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (delegate != null)
					delegate.walletDidSelectCall();
			}
		});

		this.call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.walletDidSelectCall();
			}
		});

		this.startLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a location provider the broadcast is not started; the dialog offers the
				// system location settings screen instead.
				if (!LiveBeaconService.isLocationServicesProviderEnabled(WalletView.this.getContext())) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(WalletView.this.getContext());
					dialog.setTitle(R.string.location_gps_on_dialog_on);
					dialog.setMessage(R.string.location_gps_on_dialog_message);
					dialog.setPositiveButton(R.string.location_gps_on_dialog_on, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WalletView.this.getContext().startActivity(
									new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}

					});
					dialog.setNegativeButton(R.string.cancel, null);
					dialog.create().show();
				} else {
					WalletView.this.startBroadcast();
					WalletView.this.showMap();
				}
			}
		});

		this.stopLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The stop button toggles. While broadcasting it stops and keeps the map only if
				// the partner still streams; otherwise it starts a broadcast and shows the map if
				// it is hidden.
				if (LiveBeaconService.isEnabled(WalletView.this.getContext())) {
					WalletView.this.stopBroadcast();
					if (_isPartnerPushingLocation)
						showMap();
					else
						hideMap();
				} else {
					WalletView.this.startBroadcast();
					if (!_isMapShowing)
						showMap();
				}
			}
		});

		this.homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.walletDidSelectHome();
			}
		});

		// Fills the partner views before the transformations below exist; the transformations are
		// used only later, by marker loads.
		this.updateViewWithUser();
		this.updateViewWithLocation();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
		this.localBroadcastReceiver = new LocalBroadcastReceiver();

		// Built once here from the user and partner at construction, and reused for every marker
		// load; user.other may be null at this point.
		this.profileCircleTransformation = MediaHelper.getLiveLocationMarkerTransformation(this.getContext(),
				this.user);
		this.profileOtherCircleTransformation = MediaHelper.getLiveLocationMarkerTransformation(this.getContext(),
				this.user.other);
	}

	public WalletView(Context context) {
		this(context, null);

	}

	/**
	 * Read by setOffset on each scroll step, so a change takes effect on the next offset.
	 */
	public void adjustBottom(boolean adjust) {
		this._adjustBottomLayout = adjust;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * Shows the instructions
	 */
	public void showInstructions() {
		// A zero-length animation with fillAfter applies the target alpha at once and keeps it
		// after the animation ends.
		_isInstructionsShowing = true;
		walletInstructions.setVisibility(VISIBLE);

		AlphaAnimation instructionsAlpha = new AlphaAnimation(0f, 1f);
		instructionsAlpha.setDuration(0);
		instructionsAlpha.setFillAfter(true);
		walletInstructions.startAnimation(instructionsAlpha);

	}

	/**
	 * Hides the instructions
	 */
	public void hideInstructions() {
		// Sets GONE and alpha 0. setOffset only fades the overlay while the flag is true, so it
		// stays hidden until showInstructions.
		_isInstructionsShowing = false;

		walletInstructions.setVisibility(GONE);

		AlphaAnimation instructionsAlpha = new AlphaAnimation(1f, 0f);
		instructionsAlpha.setDuration(0);
		instructionsAlpha.setFillAfter(true);
		walletInstructions.startAnimation(instructionsAlpha);
	}

	/**
	 * Set up the map view once, if Google Play services is available
	 */
	public void createMap() {
		// The map is set up at most once. If Play services are missing or getMap returned null,
		// _isMapCreated stays false, so showMap and hideMap change nothing and this check runs
		// again on every call.
		if (!this._isMapCreated) {
			// Play services must be present before the map lifecycle calls; the MapView is created
			// with no saved state and resumed right away.
			int isGooglePlaySupported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
			if (isGooglePlaySupported == ConnectionResult.SUCCESS) {
				this.mapView.onCreate(null);
				this.mapView.onResume();

				this.map = this.mapView.getMap();
				if (this.map != null) {
					this.map.setIndoorEnabled(false);
					this.map.getUiSettings().setZoomControlsEnabled(false);
					this.map.getUiSettings().setAllGesturesEnabled(false);
					this.map.getUiSettings().setMyLocationButtonEnabled(false);
					this.map.setMyLocationEnabled(false);
				}

				try {
					MapsInitializer.initialize(context);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				}

				this._isMapCreated = (this.map != null);

			} else {
				// Show meaningful error instead of crashing
				boolean alreadyWarned = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
						"GooglePlayNotAvailableWarning", false);
				// The preference flag limits the missing-Play-services toast to the first failure;
				// later calls stay silent.
				if (!alreadyWarned) {
					Toast.makeText(context, R.string.location_google_play_services_non_available_warning,
							Toast.LENGTH_LONG).show();

					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putBoolean("GooglePlayNotAvailableWarning", true).commit();
				}
			}
		}
	}

	/**
	 * Kindly ask the map to move into view
	 */
	public void showMap() {

		// Make sure we have a map first
		this.createMap();

		if (this._isMapCreated) {
			this.mapView.setVisibility(View.VISIBLE);
			this.hideInstructions();
			// No marker is placed yet, so the camera starts one level wider than the single-marker
			// zoom; the first marker animates it in.
			this.map.moveCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL_FOR_ONE_MARKER - 1));

			// Change the base bottom layout out for live location
			this.bottomBaseLayout.setVisibility(View.GONE);
			this.bottomLocationLayout.setVisibility(View.VISIBLE);

			if (this._isPartnerPushingLocation)
				this.locationStreaming.setVisibility(View.VISIBLE);
			else
				this.locationStreaming.setVisibility(View.INVISIBLE);

			// Fallback label when the partner or the partner's name is missing.
			String otherName = "partner";
			if (user.other != null && user.other.name != null)
				otherName = user.other.name;

			// While broadcasting, the countdown is updated and the address shows either a waiting
			// message or the distance. The distance appears only once both marker positions are
			// known.
			if (LiveBeaconService.isEnabled(this.getContext())) {
				// Update stuff
				this.updateLocationTime();
				if (!this._isPartnerPushingLocation) {
					this.locationAddress.setText(context.getString(R.string.wallet_waiting_for, otherName));
				} else {
					LatLng partner = this.partnerPicassoTarget.getLatLng();
					LatLng me = this.userPicassoTarget.getLatLng();

					if (me != null && partner != null) {
						double distance = 0;
						String distanceString = null;
						// Unit follows JulietUtilities.isMetric; the value gets two decimals in
						// the default locale, for example 1.234 becomes "1.23 miles".
						if (!JulietUtilities.isMetric()) {
							distance = JulietUtilities.getDistanceInMiles(me.latitude, me.longitude, partner.latitude,
									partner.longitude);
							distanceString = String.format(Locale.getDefault(), "%1$.2f miles", distance);
						} else {
							distance = JulietUtilities.getDistanceInMetres(me.latitude, me.longitude, partner.latitude,
									partner.longitude);
							distanceString = String.format(Locale.getDefault(), "%1$.2f metres", distance);
						}

						this.locationAddress.setText(context.getString(R.string.wallet_away_from, distanceString,
								otherName));
					}
				}
			} else if (this._isPartnerPushingLocation) {
				// Partner is streaming but the user is not. If neither is true, the status and
				// address texts are left unchanged.
				this.locationStatus.setText(R.string.wallet_location_not_broadcasting);
				this.locationAddress.setText(context.getString(R.string.wallet_away_from_default, otherName));
			}

			this._isMapShowing = true;
		}
	}

	/**
	 * Kindly ask the map to move out of view
	 */
	public void hideMap() {
		// Make sure we have a map first
		this.createMap();

		if (this._isMapCreated) {
			this.mapView.setVisibility(View.GONE);

			// Change the base bottom layout back
			this.bottomBaseLayout.setVisibility(View.VISIBLE);
			this.bottomLocationLayout.setVisibility(View.GONE);
			this.locationStreaming.setVisibility(View.INVISIBLE);

			// Each remove that drops a marker re-aims the camera at any marker that is left.
			this.partnerPicassoTarget.remove();
			this.userPicassoTarget.remove();

			// Hide status and address for the next time
			this.locationStatus.setText("");
			this.locationAddress.setText("");

			this._isMapShowing = false;
		}
	}

	/**
	 * Start broadcasting location
	 */
	public void startBroadcast() {
		// Persists the enabled state through LiveBeaconService; the selected state switches the
		// stop button's look.
		LiveBeaconService.setEnabled(this.getContext(), true);
		this.stopLocation.setSelected(true);

		this.startLocationTimer();
	}

	public void startLocationTimer() {
		// Cancelling first keeps repeated starts, such as one on each visibility change, from
		// stacking timers.
		if (this.updateLocationTimeTimer != null) {
			this.updateLocationTimeTimer.cancel();
			this.updateLocationTimeTimer.purge();
		}

		this.updateLocationTimeTimer = new Timer();
		// TimerTask runs on the Timer's own thread, so the view update is handed to
		// GrandCentralDispatch.runOnUiThread and checks the broadcast state again there.
		this.updateLocationTimeTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				GrandCentralDispatch.runOnUiThread(new Dispatchable() {

					@Override
					public void run() {
						if (LiveBeaconService.isEnabled(WalletView.this.getContext())) {
							WalletView.this.updateLocationTime();
						}
					}

				});
			}

		}, LOCATION_TIME_UPDATE_INTERVAL, LOCATION_TIME_UPDATE_INTERVAL);
	}

	/**
	 * Stop broadcasting location
	 */
	public void stopBroadcast() {
		LiveBeaconService.setEnabled(this.getContext(), false);
		this.stopLocation.setSelected(false);

		// Only the user's own marker is removed; the partner's marker stays while the partner
		// keeps streaming.
		this.userPicassoTarget.remove();

		if (this.updateLocationTimeTimer != null) {
			this.updateLocationTimeTimer.cancel();
			this.updateLocationTimeTimer.purge();
			this.updateLocationTimeTimer = null;
		}
	}

	/**
	 * Set the delegate to be informed about interaction with the wallet view
	 * 
	 * @param delegate
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Broadcasts missed while hidden are not replayed, so the badge count is read again here
		// and the map is restored if a broadcast is still running.
		if (visibility == VISIBLE) {
			// Set up a local listener so we can update views when intents get
			// passed. For example, when a partner updates their wallet picture
			// we can update immediately
			IntentFilter filter = new IntentFilter();
			filter.addAction("intent.action.HEADER_STATUS_UPDATED");
			filter.addAction("com.mivefen.juliet.user_updates");
			filter.addAction("com.mivefen.juliet.data_updates");
			filter.addAction("com.mivefen.juliet.location_updates");
			filter.addAction("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
			filter.addAction("com.mivefen.juliet.action.WALLET_PICTURE_UPDATED");
			filter.addAction("intent.action.LOCATION_UPDATED");
			filter.addAction("intent.action.ACTION_HAS_EXPIRED");
			filter.addAction("intent.action.LIVE_BEACON_NOT_SUPPORTED");
			filter.addAction("intent.action.BADGE_SIDE_MENU_UPDATED");
			this.localBroadcastManager.registerReceiver(this.localBroadcastReceiver, filter);

			int count = BadgeManager.getInstance(context).getBadgeCount(0);
			this.badge.setText(String.valueOf(count));
			this.badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

			// The minute tick refreshes the partner's local time while the view is visible.
			IntentFilter globaFilter = new IntentFilter();
			globaFilter.addAction(Intent.ACTION_TIME_TICK);
			this.getContext().registerReceiver(this.globalBroadcastReceiver, globaFilter);

			// If there is a location broadcast going on, show the map
			if (LiveBeaconService.isEnabled(this.getContext())) {
				this.showMap();
				this.startLocationTimer();
			}
		} else {
			// Remove the store delegate
			StoreManager.getInstance(this.getContext()).setDelegate(null);

			// The timer is started again when the window becomes visible while broadcasting.
			if (this.updateLocationTimeTimer != null) {
				this.updateLocationTimeTimer.cancel();
				this.updateLocationTimeTimer.purge();
				this.updateLocationTimeTimer = null;
			}

			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// for example when the first visibility change is to hidden. It is ignored here.
			try {
				this.localBroadcastManager.unregisterReceiver(this.localBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver was not registered, nothing to do
			}

			try {
				this.getContext().unregisterReceiver(this.globalBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver was not registered, nothing to do
			}
		}
	}

	/**
	 * The instructions appear only when the user has no wallet photo and the map is not covering
	 * the wallet.
	 */
	public void onOpen() {
		this.updatePartnerTime();
		this.user = User.getInstance(this.getContext());
		if (this.user.walletPhotoURL == null && !this._isMapShowing)
			this.showInstructions();
	}

	public void onClose() {
		this.hideInstructions();
	}

	/**
	 * Set the vertical offset of the wallet
	 * 
	 * @param offset
	 *            the amount of pixels to move. As this increases, the bottom
	 *            layout becomes more visible (Fade In)
	 */
	public void setOffset(int offset) {
		// Move bottom layout
		int oldOffset = this.bottomLayout.getOffsetY();

		// Raised when the offset is at or below minSpan; the bottom layout is then parked 200
		// pixels beyond its own height.
		boolean needsToHide = false;

		// Fade for the bottom layout, running from 0 to 1 over the first half of the span. With
		// the defaults (min 100, distance 200), offset 150 gives (150-100)/100 = 0.5. The divisor
		// uses integer division, so a distance of 201 still divides by 100.
		float oldPercentage = (float) (oldOffset - this.minSpan) / (float) (this.spanDistance / 2);
		float percentage = (float) (offset - (this.minSpan)) / (float) (this.spanDistance / 2);
		percentage = Math.min(Math.max(0, percentage), 1);

		// The hide test uses the raw offset, before any adjustBottom clamping.
		if (offset <= this.minSpan)
			needsToHide = true;

		// Adjust bottom layout if necessary for live location
		int bottomContentOffset = offset;
		// Example: with maxBottomSpan 250, offset 320 is clamped to 250. The clamp affects only
		// the bottom layout, not the backgrounds or the wallet.
		if (this._adjustBottomLayout) {
			if (bottomContentOffset >= this.maxBottomSpan) {
				bottomContentOffset = this.maxBottomSpan;
			}
		}

		// Offsets are measured to the layout's bottom edge, hence the height is subtracted in both
		// branches.
		if (needsToHide) {
			this.bottomLayout.setOffsetY(-200 - this.bottomLayout.getHeight());
		} else
			this.bottomLayout.setOffsetY(bottomContentOffset - this.bottomLayout.getHeight());

		// Background offsets are scaled by screen density. At density 2 this sits 160 px above the
		// offset, and the second fader below sits 500 px below it.
		this.bottomBackground.setOffsetY((int) (offset - (80 * this.getResources().getDisplayMetrics().density)));

		// The start alpha comes from the previous offset and is not clamped; with zero duration
		// and fillAfter, the clamped end alpha is what stays applied.
		AlphaAnimation alpha = new AlphaAnimation(oldPercentage, percentage);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		this.bottomLayout.startAnimation(alpha);

		// Reset 1x fader
		this.fakeBackground.setOffsetY((int) (offset + (250.0f * this.getResources().getDisplayMetrics().density)));

		// Instructions and icons at 1x per scroll after half
		oldPercentage = (((float) (oldOffset - this.minSpan - (this.spanDistance / 2)) / ((float) this.spanDistance)) * 2);
		// Second fade for the instructions, covering the second half of the span. With the
		// defaults, offset 250 gives ((250-100-100)/200)*2 = 0.5, and offset 150 gives -0.5,
		// clamped to 0.
		percentage = (((float) (offset - this.minSpan - (this.spanDistance / 2)) / ((float) this.spanDistance)) * 2);
		percentage = Math.min(Math.max(0, percentage), 1);

		// setting alpha animation (scrolling up)
		if (_isInstructionsShowing) {
			AlphaAnimation instructionsAlpha = new AlphaAnimation(oldPercentage, percentage);
			instructionsAlpha.setDuration(0);
			instructionsAlpha.setFillAfter(true);
			walletInstructions.startAnimation(instructionsAlpha);
		}

		// The two branches meet at maxSpan: offset 300 with min 100 gives (300-100-300)/2 = -50,
		// which equals -minSpan/2. Beyond that point the wallet follows at half the scroll rate.
		if (offset >= this.maxSpan) {
			// Past the max span the wallet moves at half the scroll rate,
			// starting from the initial offset (large when the partner pushes
			// location)
			this.walletLayoutWrapper.setOffsetY(this.baseOffset + ((offset - this.minSpan - this.maxSpan) / 2));
		} else
			this.walletLayoutWrapper.setOffsetY(this.baseOffset - (this.minSpan / 2));
	}

	/**
	 * Set the movement span of the wallet.
	 * 
	 * @param minSpan
	 *            the minimum span. At or below it the bottom layout is hidden
	 * @param maxSpan
	 *            the maximum span. Past it the wallet moves at half the rate;
	 *            also used as the instructions height
	 * @param maxBottomSpan
	 *            the maximum bottom position for the bottom layout
	 * @param totalHeight
	 *            the total height of the parent
	 */
	public void setMovementSpan(int minSpan, int maxSpan, int maxBottomSpan, int totalHeight) {
		// spanDistance and baseOffset derive from these values and are recomputed here, so callers
		// pass only the raw spans.
		this.minSpan = minSpan;
		this.maxSpan = maxSpan;
		this.maxBottomSpan = maxBottomSpan;
		this.spanDistance = maxSpan - minSpan;

		// Initial offset when in location mode
		this.baseOffset = (maxSpan - maxBottomSpan) / 2;

		// Sizes the instructions overlay to the full max span.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.walletInstructions.getLayoutParams();
		lp.height = maxSpan;
		this.walletInstructions.setLayoutParams(lp);
	}

	public void updateHeaderStatus() {
		this.user = User.getInstance(this.getContext());
		User other = this.user.other;

		// Codes at or beyond the array length display as online (0); -1 displays as offline with
		// no indicator.
		int status = other.status;
		if (status >= this.headerStatuses.length)
			status = 0;

		if (status != -1) {
			this.partnerStatusIndicator.setVisibility(View.VISIBLE);
			String statusString = this.headerStatuses[status];

			// Only online and minimized get the " on web" suffix, for a device of "web" in any
			// case, and the playing-music suffix.
			if (status == 0 || status == 1) {
				boolean isOnWeb = (other.device != null && other.device.toLowerCase(Locale.getDefault()).equals("web"));
				statusString += (isOnWeb ? (" " + this.getResources().getString(R.string.on_web)) : "");

				// The music status is JSON that needs state "playing"; a missing title or artist
				// becomes empty. Any parse error is swallowed and leaves the text without music.
				if (other.musicStatus != null) {
					try {
						JSONObject json = new JSONObject(other.musicStatus);
						String artist = (json.has("artist") ? json.getString("artist") : "");
						String title = (json.has("title") ? json.getString("title") : "");
						boolean isPlaying = (json.has("state") ? json.getString("state").equalsIgnoreCase("playing")
								: false);

						if (isPlaying) {
							String musicText = this.getResources().getString(R.string.music_status_by, title, artist);
							statusString += (" " + musicText);
						}
					} catch (Exception e) {
					}
				}
			}

			this.partnerStatus.setText(statusString);
		} else {
			this.partnerStatus.setText(R.string.header_status_offline);
			this.partnerStatusIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Hidden first, so the label stays invisible unless both time-zone settings are present.
	 */
	public void updatePartnerTime() {
		this.partnerTime.setVisibility(View.INVISIBLE);

		this.user = User.getInstance(this.getContext());
		User other = this.user.other;

		if (other != null) {
			// Length of the prefix that is uppercased, so a format that begins with a lowercase
			// letter is shown with a capital.
			int padding = 1;
			String tz = (String) this.user.getSettings("tz");
			String otherTz = (String) other.getSettings("tz");
			if (tz != null && otherTz != null) {
				long currentTime = java.lang.System.currentTimeMillis();

				// Both settings are read as whole minutes. A non-numeric value makes parseInt
				// throw NumberFormatException, which is not caught here.
				int tzDiff = Integer.parseInt(tz);
				int otherTzDiff = Integer.parseInt(otherTz);

				// Example: own "60" and partner "-300" differ by -360 minutes, so -21,600,000 ms
				// is added. The product is computed in int before it is widened to long.
				long otherCurrentTime = currentTime + (otherTzDiff - tzDiff) * 60 * 1000;

				Date timestampDate = new Date(otherCurrentTime);
				String timeString = dateTimeFormat.format(timestampDate);

				if (timeString != null && timeString.length() > padding) {
					timeString = timeString.substring(0, padding).toUpperCase(Locale.getDefault())
							+ timeString.substring(padding);
				}

				this.partnerTime.setText(timeString);
				this.partnerTime.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Splits the remaining time into minutes and seconds. For 125,000 ms this gives 2 and 5, shown
	 * as " 2:05" (minutes padded to width 2).
	 */
	public void updateLocationTime() {
		if (LiveBeaconService.isEnabled(this.context)) {
			long left = LiveBeaconService.getRemainingMillis(this.context);
			int seconds = (int) ((left / 1000) % 60);
			int minutes = (int) ((left / 1000) / 60);
			// Below one second, or with negative time, both parts are 0 or less. The last text is
			// shown and the broadcast is expired, and LiveBeaconService's expiry leads the
			// receiver to stop it.
			if (seconds <= 0 && minutes <= 0) {
				String timeLeft = String.format(Locale.getDefault(), "%2d:%02d", minutes, seconds);
				this.locationStatus.setText(context.getString(R.string.wallet_broadcasting_location, timeLeft));

				LiveBeaconService.expire(this.context);
			} else {
				String timeLeft = String.format(Locale.getDefault(), "%2d:%02d", minutes, seconds);
				this.locationStatus.setText(context.getString(R.string.wallet_broadcasting_location, timeLeft));
			}
		}
	}

	/**
	 * Same split as updateLocationTime, but it only refreshes the status text while time remains
	 * and never expires the broadcast.
	 */
	public void updateLocationAddress() {
		if (LiveBeaconService.isEnabled(this.context)) {
			long left = LiveBeaconService.getRemainingMillis(this.context);
			int seconds = (int) ((left / 1000) % 60);
			int minutes = (int) ((left / 1000) / 60);
			if (seconds > 0 || minutes > 0) {
				String timeLeft = String.format(Locale.getDefault(), "%2d:%02d", minutes, seconds);
				this.locationStatus.setText(context.getString(R.string.wallet_broadcasting_location, timeLeft));
			}
		}
	}

	/**
	 * With no wallet photo URL nothing changes and the default wallet image stays; with one, the
	 * instructions are hidden and the local file is loaded, falling back to the default on error.
	 */
	public void updateWalletPhoto() {
		this.user = User.getInstance(this.getContext());
		String walletPhotoUrl = this.user.walletPhotoURL;
		int defaultWalletDrawableRes = R.drawable.wallet_default;
		if (walletPhotoUrl != null) {

			this.hideInstructions();

			Picasso.with(this.getContext())
					.load(MediaHelper.getFileUriForUserWalletPicture(this.getContext(), this.user.userID)).noFade()
					.error(defaultWalletDrawableRes)
					.transform(MediaHelper.getWalletPictureTransformation(this.getContext(), this.user))
					.into(this.walletLayout);
		}
	}

	/**
	 * With no partner nothing is updated. Otherwise the name, instructions, status, time, avatar
	 * and wallet picture are refreshed in that order.
	 */
	public void updateViewWithUser() {
		this.user = User.getInstance(this.getContext());
		User other = this.user.other;

		if (other != null) {
			this.partnerName.setText(other.name);
			this.instructionMessage.setText(this.getResources().getString(R.string.wallet_instructions_message,
					other.name));

			this.updateHeaderStatus();
			this.updatePartnerTime();

			String photoUrl = other.photoURL;
			int defaultDrawableRes = R.drawable.partner_default;
			if (photoUrl != null) {
				Picasso.with(this.getContext())
						.load(MediaHelper.getFileUriForUserProfilePicture(this.getContext(), other.userID)).noFade()
						.error(defaultDrawableRes)
						.transform(MediaHelper.getProfilePictureTransformation(this.getContext(), other, true))
						.into(this.avatarView);
			}

			// Update (or download) wallet picture
			this.updateWalletPhoto();
		}
	}

	/**
	 * Builds "city, state, country" from whichever parts exist. A null or empty location shows the
	 * current-time text instead, and with no partner the label is cleared.
	 */
	public void updateViewWithLocation() {
		this.user = User.getInstance(this.getContext());
		User other = this.user.other;

		String locationString = "";
		if (other != null) {
			JSONObject location = other.location;
			if (location != null && location.length() != 0) {
				String state = location.optString("state", null);
				String city = location.optString("city", null);
				String country = location.optString("country", null);

				// Example: city "Austin", state "TX", country "US" gives "Austin, TX"; only state
				// "Ontario" with country "CA" gives "Ontario, CA".
				if (city != null)
					locationString = city;
				if (state != null) {
					if (!locationString.equals(""))
						locationString += ", ";

					locationString += state;
				}
				// The country is left out when it is "US" in any case.
				if (country != null) {
					if (!country.equalsIgnoreCase("US")) {
						if (!locationString.equals(""))
							locationString += ", ";

						locationString += country;
					}
				}

			} else {
				// A missing name is passed to the format as is.
				String otherName = other.name;
				locationString = context.getString(R.string.wallet_current_time, otherName);
			}
		}

		this.partnerLocation.setText(locationString);
	}

	/**
	 * Every action here is registered in onWindowVisibilityChanged; action strings are compared
	 * without regard to case.
	 */
	private final class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("intent.action.HEADER_STATUS_UPDATED".equalsIgnoreCase(action)) {
				WalletView.this.updateHeaderStatus();
			} else if ("intent.action.LOCATION_UPDATED".equalsIgnoreCase(action)) {
				// Update the wallet location if possible
				double latitude = intent.getDoubleExtra("intent.extra.LOCATION_LATITUDE", Double.MIN_VALUE);
				double longitude = intent.getDoubleExtra("intent.extra.LOCATION_LONGITUDE", Double.MIN_VALUE);
				// Missing extras default to Double.MIN_VALUE, which updateMapWithOwnLocation
				// treats as "no position" and skips.
				WalletView.this.updateMapWithOwnLocation(latitude, longitude);
			} else if ("intent.action.LIVE_BEACON_NOT_SUPPORTED".equalsIgnoreCase(action)) {
				// The service reports it cannot run: the broadcast is stopped, and the map stays
				// only if the partner is still streaming.
				Toast.makeText(context, R.string.wallet_live_beacon_not_supported, Toast.LENGTH_LONG).show();

				WalletView.this.stopBroadcast();
				if (_isPartnerPushingLocation)
					showMap();
				else
					hideMap();
			} else if ("intent.action.ACTION_HAS_EXPIRED".equalsIgnoreCase(action)) {
				WalletView.this.stopBroadcast();
				if (_isPartnerPushingLocation)
					showMap();
				else
					hideMap();
			} else if ("com.mivefen.juliet.location_updates".equalsIgnoreCase(action)) {
				// The beacon extra is JSON text. Non-string or absent values are ignored, and
				// malformed JSON is only logged.
				Object o = intent.getExtras().get("beacon");

				if (o != null && (o instanceof String)) {
					try {
						JSONObject locationObject = new JSONObject((String) o);

						// A beacon without an action counts as an update; unknown actions do
						// nothing.
						String locationAction = "update";
						if (locationObject.has("action"))
							locationAction = locationObject.getString("action");

						// A start only shows the map; the partner marker comes
						// with the updates
						if (locationAction.equals("start")) {
							_isPartnerPushingLocation = true;
							WalletView.this.showMap();
						} else if (locationAction.equals("stop")) {
							// Drops the partner marker; the map stays up only while the user's own
							// broadcast runs.
							_isPartnerPushingLocation = false;
							WalletView.this.partnerPicassoTarget.remove();

							_isPartnerPushingLocation = false;
							if (LiveBeaconService.isEnabled(getContext()))
								showMap();
							else
								hideMap();
						} else if (locationAction.equals("update")) {
							// An update both marks streaming and opens the map if needed, so a
							// start beacon is not required first.
							_isPartnerPushingLocation = true;

							if (!_isMapShowing)
								showMap();

							updatePartnerLocationOnMap(locationObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} else if ("com.mivefen.juliet.user_updates".equalsIgnoreCase(action)) {
				// A user update can change the name, photo, status and location, so both refreshes
				// run.
				WalletView.this.updateViewWithUser();
				WalletView.this.updateViewWithLocation();
			} else if ("com.mivefen.juliet.action.USER_PICTURE_UPDATED".equalsIgnoreCase(action)) {
				WalletView.this.updateViewWithUser();
			} else if ("com.mivefen.juliet.action.WALLET_PICTURE_UPDATED".equalsIgnoreCase(action)) {
				WalletView.this.updateViewWithUser();
			} else if ("intent.action.BADGE_SIDE_MENU_UPDATED".equalsIgnoreCase(action)) {
				// Same badge refresh as on becoming visible: hidden at zero, shown with the count
				// otherwise.
				int count = BadgeManager.getInstance(context).getBadgeCount(0);
				WalletView.this.badge.setText(String.valueOf(count));
				WalletView.this.badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Registered only while visible; each minute tick re-derives the partner's time.
	 */
	private class GlobalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equalsIgnoreCase(action)) {
				WalletView.this.updatePartnerTime();
			}
		}
	}

	/**
	 * Used for gesture detection to toggle the wallet or select the wallet
	 * photo
	 */
	class GestureListener implements GestureDetector.OnGestureListener {
		/**
		 * Per-gesture flags reset in onDown. They make a tap toggle the wallet only when the
		 * gesture neither scrolled nor long-pressed.
		 */
		private boolean longPressed = false;
		private boolean upProcessed = false;
		private boolean isScrolling = false;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Any scroll marks the gesture so that neither the long press nor the up toggles.
			this.isScrolling = true;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Only tell delegate to show photo if we didn't scroll
			if (!this.isScrolling) {
				// Marks the gesture so the following up does not also toggle.
				this.longPressed = true;
				if (delegate != null) {
					delegate.walletDidSelectWalletPhoto();
				}
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true keeps the detector receiving the rest of the gesture.
			this.longPressed = false;
			this.upProcessed = false;
			this.isScrolling = false;
			return true;
		}

		/**
		 * Called by WalletGestureDetector on ACTION_UP. upProcessed ensures at most one toggle per
		 * gesture.
		 */
		public boolean onUp(@SuppressWarnings("unused") MotionEvent e) {
			if (!this.isScrolling && !this.longPressed && !this.upProcessed) {
				if (delegate != null) {
					delegate.walletDidSelectToggle();
				}

				this.upProcessed = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * Adds an up callback, which GestureDetector.OnGestureListener lacks, by intercepting
	 * ACTION_UP itself.
	 */
	class WalletGestureDetector extends GestureDetector {
		public GestureListener gestureListener;

		public WalletGestureDetector(Context context, GestureListener gestureListener) {
			super(context, gestureListener);
			this.gestureListener = gestureListener;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean result = false;

			// onUp runs before the base detector processes the same event; the event counts as
			// handled if either of them handles it.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				result = this.onUp(ev);
			}

			return (super.onTouchEvent(ev) || result);
		}

		public boolean onUp(MotionEvent event) {
			return gestureListener.onUp(event);
		}
	}

	/**
	 * Picasso target that turns a loaded avatar into a map marker. The first load adds the marker,
	 * later loads only move it, and each change re-aims the camera.
	 */
	class LocationMarkerTarget implements Target {
		/**
		 * Must be set before a load is started; the marker callbacks place the marker at this
		 * position.
		 */
		private LatLng latLng = null;
		private Marker marker = null;
		private int resource = 0;
		private Bitmap defaultBitmap = null;

		/**
		 * Builds the fallback icon used when the avatar fails to load.
		 */
		public LocationMarkerTarget(int resource) {
			this.resource = resource;
			this.defaultBitmap = BitmapFactory.decodeResource(context.getResources(), resource);

			// Square of 30 dp, for example 60 px at density 2.
			int size = (int) (30f * context.getResources().getDisplayMetrics().density);
			this.defaultBitmap = Bitmap.createScaledBitmap(this.defaultBitmap, size, size, false);
		}

		public void setLatLng(LatLng latLng) {
			this.latLng = latLng;
		}

		public LatLng getLatLng() {
			return this.latLng;
		}

		/**
		 * Does nothing when there is no marker, so repeated removes neither animate nor fail.
		 */
		public void remove() {
			if (this.marker != null) {
				this.marker.remove();
				this.marker = null;
				animateWithRespectToMarkers();
			}
		}

		public boolean isNull() {
			return (this.marker == null);
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// A failure keeps the existing icon and only moves the marker; a first failure uses
			// the scaled default bitmap.
			if (this.marker == null) {
				if (this.resource != 0)
					this.marker = map.addMarker(new MarkerOptions().position(this.latLng).icon(
							BitmapDescriptorFactory.fromBitmap(defaultBitmap)));
			} else {
				this.marker.setPosition(this.latLng);
			}

			animateWithRespectToMarkers();
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
			// The marker keeps the icon from its first load; later loads only update its position.
			if (this.marker == null) {
				this.marker = map.addMarker(new MarkerOptions().position(this.latLng).icon(
						BitmapDescriptorFactory.fromBitmap(bitmap)));
			} else {
				this.marker.setPosition(this.latLng);
			}

			animateWithRespectToMarkers();
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

	}

	/**
	 * Places the user's own avatar marker on the map at the given coordinates
	 * 
	 * @param latitude
	 * @param longitude
	 */
	private void updateMapWithOwnLocation(double latitude, double longitude) {
		// Skipped when the coordinate is missing or no map exists, so no marker is added before
		// createMap succeeds.
		if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE && this.map != null) {
			LatLng newLatLng = new LatLng(latitude, longitude);
			final LatLng ll = newLatLng;
			userPicassoTarget.setLatLng(ll);

			// Use Picasso to load the user's avatar into the marker
			String url = MediaHelper.getFileUriForUserProfilePicture(this.context, this.user.userID);
			Context context = this.getContext();
			// Loads the user's own picture, circled by the shared transformation, into the user
			// target, which then adds or moves the marker.
			Picasso.with(context).load(url).transform(this.profileCircleTransformation).into(userPicassoTarget);
		}
	}

	/**
	 * Places the partner's avatar marker on the map and updates the address
	 * line, either with the distance (while broadcasting) or with a reverse
	 * geolocated address
	 * 
	 * @param locationObject
	 */
	private void updatePartnerLocationOnMap(JSONObject locationObject) {
		// Missing "lat" or "long" falls back to the sentinel, and the whole update is skipped.
		double latitude = locationObject.optDouble("lat", Double.MIN_VALUE);
		double longitude = locationObject.optDouble("long", Double.MIN_VALUE);

		if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE && this.map != null) {
			LatLng newLatLng = new LatLng(latitude, longitude);
			final LatLng ll = newLatLng;
			this.partnerPicassoTarget.setLatLng(ll);

			// Use Picasso to Load partner avatar into marker
			if (this.user.other != null) {
				// Without a partner the position is stored but no marker load starts.
				String url = MediaHelper.getFileUriForUserProfilePicture(this.getContext(), this.user.other.userID);
				Context context = this.getContext();
				Picasso.with(context).load(url).transform(this.profileOtherCircleTransformation)
						.into(partnerPicassoTarget);
			}

			// While broadcasting, the text shows the distance, which needs both positions;
			// otherwise the nearest address is looked up.
			if (LiveBeaconService.isEnabled(this.getContext())) {
				String otherName = this.context.getString(R.string.partner);
				if (user.other != null && user.other.name != null)
					otherName = user.other.name;

				LatLng partner = this.partnerPicassoTarget.getLatLng();
				LatLng me = this.userPicassoTarget.getLatLng();

				if (me != null && partner != null) {
					double distance = 0;
					String distanceString = null;
					if (!JulietUtilities.isMetric()) {
						distance = JulietUtilities.getDistanceInMiles(me.latitude, me.longitude, partner.latitude,
								partner.longitude);
						distanceString = String.format(Locale.getDefault(), "%1$.2f miles", distance);
					} else {
						distance = JulietUtilities.getDistanceInMetres(me.latitude, me.longitude, partner.latitude,
								partner.longitude);
						distanceString = String.format(Locale.getDefault(), "%1$.2f metres", distance);
					}

					this.locationAddress.setText(this.context.getString(R.string.wallet_away_from, distanceString,
							otherName));
				}
			} else {
				// Geolocate
				GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
					public void run() {
						// Runs through GrandCentralDispatch.runInBackgroundHigh, and only posts UI
						// changes back through runOnUiThread.
						Romeo romeo = Romeo.getInstance(WalletView.this.getContext());
						JulietResponse jr = romeo.getGeolocationResponse(ll.latitude, ll.longitude);

						if (jr.didSucceed()) {
							Object d = jr.getData();

							if (d != null) {
								try {
									JSONObject json = new JSONObject(d.toString());
									JSONArray results = json.getJSONArray("results");
									if (results.length() != 0) {
										// Uses the first result only, cut at its first comma; "12
										// Main St, Springfield" becomes "12 Main St". An empty
										// result list leaves the text unchanged.
										String address = results.getJSONObject(0).optString("formatted_address", "");
										final String s = (address.contains(",")) ? address.substring(0,
												address.indexOf(",")) : address;
										// The partner name is resolved when the posted task runs,
										// not when the lookup started.
										GrandCentralDispatch.runOnUiThread(new Dispatchable() {
											public void run() {
												String otherName = WalletView.this.context.getString(R.string.partner);
												if (user.other != null && user.other.name != null)
													otherName = user.other.name;

												WalletView.this.locationAddress.setText(WalletView.this.context
														.getString(R.string.wallet_is_near, otherName, s));
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Frames both markers when both exist; otherwise it centres on whichever one exists at
	 * single-marker zoom, and with none it leaves the camera.
	 */
	private void animateWithRespectToMarkers() {
		if (this.userPicassoTarget.isNull() == false && this.partnerPicassoTarget.isNull() == false) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// Each point is pushed 0.0005 degrees away from the other. User (10.0, 20.0) and
			// partner (9.9, 19.9) give bounds corners (10.0005, 20.0005) and (9.8995, 19.8995).
			boolean isUserFartherEast = (this.userPicassoTarget.latLng.longitude > this.partnerPicassoTarget.latLng.longitude);
			boolean isUserFartherNorth = (this.userPicassoTarget.latLng.latitude > this.partnerPicassoTarget.latLng.latitude);

			double decimalDifference = 0.0005;

			builder.include(new LatLng(this.userPicassoTarget.latLng.latitude
					+ (isUserFartherNorth ? decimalDifference : -decimalDifference),
					this.userPicassoTarget.latLng.longitude
							+ (isUserFartherEast ? decimalDifference : -decimalDifference)));

			builder.include(new LatLng(this.partnerPicassoTarget.latLng.latitude
					+ (isUserFartherNorth ? -decimalDifference : decimalDifference),
					this.partnerPicassoTarget.latLng.longitude
							+ (isUserFartherEast ? -decimalDifference : decimalDifference)));

			// 150 px of padding on top of the widened bounds keeps both markers clear of the
			// edges.
			this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
		} else if (this.userPicassoTarget.isNull() == false) {
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.userPicassoTarget.latLng,
					ZOOM_LEVEL_FOR_ONE_MARKER));
		} else if (this.partnerPicassoTarget.isNull() == false) {
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.partnerPicassoTarget.latLng,
					ZOOM_LEVEL_FOR_ONE_MARKER));
		}
	}

	/**
	 * Clears the flag first so only a touch reaching the fake view during this dispatch marks it.
	 */
	public boolean dispatchTouchEvent1(MotionEvent ev) {
		this.fakeHack = false;

		boolean result = this.dispatchTouchEvent(ev);

		// If the touch landed on the fake view (it sets the hack flag), don't
		// consume the event
		if (result && this.fakeHack) {
			result = false;
		}

		// If the event was not handled, give the gesture detector a chance
		if (!result) {
			// Gets touches that no child consumed, including ones that landed on the fake view, so
			// taps and long presses over that area still work.
			result = this.gestureDetector.onTouchEvent(ev);
		}

		return result;
	}
}
