/*
 * Shows a map screen on which the user picks a spot or a venue to send back as the activity
 * result; when the "data" argument holds a JSON description made earlier, it shows that one place
 * instead. Location updates from a LocationClient center the map and start a venue search. Search
 * text, section picks and category picks run venue lookups on background threads through
 * GrandCentralDispatch, then post the results to the UI thread, where they fill the venue list,
 * the numbered markers and the search adapter. Three LocationScroller instances slide the
 * list/detail panel and the action bar and resize the map above them. Boolean flags shared by
 * these paths (panel showing or maximized, current-location or pin mode, send pressed) decide how
 * each camera move and callback is handled. Sending takes two map snapshots in a row, saves the
 * second as a PNG and returns it with the JSON description in the result intent.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.mivefen.juliet.FoursquareVenuesAdapter;
import com.mivefen.juliet.R;
import com.mivefen.juliet.SmoothInterpolator;
import com.mivefen.juliet.activity.FoursquareTipsActivity;
import com.mivefen.juliet.activity.WebActivity;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FoursquareCategory;
import com.mivefen.juliet.external.FoursquareDetails;
import com.mivefen.juliet.external.FoursquareManager;
import com.mivefen.juliet.external.FoursquareSection;
import com.mivefen.juliet.view.CirclePageIndicator;
import com.mivefen.juliet.view.ContentFrameLayout;
import com.mivefen.juliet.view.ContentRelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Scroller;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own location-client connection listener, location listener, and marker,
 * camera and info-window listener. createMapIfReady attaches the marker-click and info-window
 * listeners only when the fragment was not opened from the timeline. runOnFirstLaunch attaches the
 * camera listener.
 */
public class LocationFragment extends BaseFragment implements ConnectionCallbacks, OnConnectionFailedListener, LocationListener, OnMarkerClickListener, OnCameraChangeListener, OnInfoWindowClickListener {

	private final String TAG = "LocationFragment";

	/**
	 * Request code passed both to startResolutionForResult and to the Play services error dialog,
	 * so the host activity can match the result that comes back from either.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private static final int FULL_ANIMATION_DURATION = 1100;

	/**
	 * Used by onConnected: updates every 15 s, and never more often than every 10 s.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(15000).setFastestInterval(10000).setPriority(102);

	private FrameLayout mainView;
	private ContentFrameLayout mapFragmentLayout;
	private MapView mapView;
	private GoogleMap map;
	private Marker mPartnerMarker;
	private ImageView mapScreenshotImageView;
	/**
	 * Stays null until the second send snapshot arrives. Once it is set, a later sendPressed
	 * returns the result at once instead of taking new snapshots.
	 */
	private Bitmap mSnapshot = null;

	private ExpandableListView searchListView;
	private View sectionsHeaderReturnToMap;

	private ListView venueListView;

	/**
	 * Slides venueSecondaryLayout, the panel that holds the venue list and the venue details,
	 * between off-screen, minimized and maximized positions.
	 */
	private LocationScroller venueSecondaryScroller;
	private ContentFrameLayout venueSecondaryLayout;

	/**
	 * Has no content layout of its own: it only resizes mapFragmentLayout so the map ends where
	 * the panel begins.
	 */
	private LocationScroller mapMarkerScroller;

	private RelativeLayout venueListLayout;

	private ViewPager venuePhotoPager;
	private CirclePageIndicator venuePhotoPagerIndicator;
	private VenuePhotoPagerAdapter venuePhotoPagerAdapter;

	/**
	 * Moves the map action buttons so they always sit one action-bar height above the panel top.
	 */
	private LocationScroller mapActionsScroller;
	private ContentRelativeLayout mapActions;

	private RelativeLayout venueDetailsHeaderLeft;
	private ImageView venuePhotoToggle;
	private ImageView venueCenter;
	private ImageView venueListToggle;
	private FrameLayout venuePhotos;
	private LinearLayout venuePhotosLayout;
	private RelativeLayout venueDetailsLayout;
	private FrameLayout venueDetailsLoadingLayout;
	private RelativeLayout sendCurrentLocationLayout;
	private TextView sendCurrentLocationTextView;
	private ImageView currentLocationPin;
	private TextView currentStreetAddressTextView;

	private Romeo romeo;
	private User user;

	private LocationManager locationManager; // Used by locationIsOn.
	private LocationClient locationClient;
	/**
	 * True until the first location fix is handled by runOnFirstLaunch. onCameraChange also clears
	 * it, so the first camera move counts as current location.
	 */
	private boolean initialLaunch = true;
	/**
	 * Once true, onLocationChanged and onCameraChange ignore input, and the second snapshot
	 * callback returns the result and finishes the activity.
	 */
	private boolean sendPressed = false;
	/**
	 * Copy of isCurrentLocation taken when send was pressed. The first snapshot callback uses it
	 * to title the marker with the user's name or with the pin label.
	 */
	private boolean sendCentered = false;
	/**
	 * Set by centerPressed and showAllMarkers so that the next onCameraChange keeps
	 * current-location mode instead of switching to the movable pin.
	 */
	private boolean myLocationButtonPressed = false;
	/**
	 * Mirrors the search field's focus. It decides which details list gets new results, and
	 * whether progress shows in the small bar or through the menu refresh state.
	 */
	private boolean editTextHasFocus = false;
	

	// Search is triggered in two different ways. One, the user is typing (i.e. Pizza) and uses the keyboard to finalize
	// the search, which brings up a list of results. Two, the user needs help and forgoes typing and clicks a category (i.e. Food).

	private String savedEditTextString = ""; // Saves the string for restoration on return to map screen.
	private ArrayList<FoursquareDetails> detailsListInMainScreen = new ArrayList<FoursquareDetails>(); // Holds details as shown on main screen.
	private ArrayList<FoursquareDetails> detailsListWhenEditTextFocus= new ArrayList<FoursquareDetails>(); // Holds details for search results.
	/**
	 * Index i holds the marker numbered i+1 for venue i of the list last passed to
	 * addFoursquareMarkers. onInfoWindowClick, the info window adapter and hideAllMarkersBut all
	 * depend on this index alignment.
	 */
	private ArrayList<Marker> markerList = new ArrayList<Marker>();

	/**
	 * While true, any backspace in the search field clears the whole field (see
	 * textChangeListener). keyboardSearchClicked resets it.
	 */
	private boolean searchUsingExplore = false;

	/**
	 * Last fix from the location client. It drives distance sorting and the distance text; while
	 * it is null, the comparator keeps the given order and the details show the plain directions
	 * label.
	 */
	private Location currentLocation;
	private String locationName;
	
	/**
	 * Becomes true once a venue's details are shown (updateVenueDetailsLayout), which switches the
	 * menu to the send button. onBackPressed clears it.
	 */
	private boolean canSend = false;
	/**
	 * True while the map is centered on the device, false in pin mode. It decides the title
	 * written into the result JSON and whether searches re-center afterwards.
	 */
	private boolean isCurrentLocation = true;
	/**
	 * True when the chosen place is a venue. The snapshot callbacks then skip the center pin and
	 * take the marker text from the "venue" object.
	 */
	private boolean isVenue = false;
	/**
	 * Set when the "data" argument parsed into mapData. It turns the screen into a read-only
	 * viewer with no location client, search or sending.
	 */
	private boolean openedFromTimeline = false;
	/**
	 * Parsed "data" argument. It holds the keys written by updateIntentData (title, isVenue,
	 * venue, location, center).
	 */
	private JSONObject mapData;

	/**
	 * Starts true so the first menu build shows the progress bar until the first search returns.
	 */
	private boolean _isRefreshingData = true;

	private boolean _isVenueListShowing = false;
	private boolean _isVenueListMaximized = false;
	private boolean _isVenuePhotosShowing = false;
	private boolean _isVenueDetailsUpdated = false;
	private boolean _isVenueDetailsShowing = false;
	private boolean _isVenueDetailsMaximized = false;
	/**
	 * Set by adjustMapPins for 1.5 s; while it is true, onCameraChange ignores camera moves.
	 */
	private boolean _isAnimating = false;

	/**
	 * Height of mainView, read once it is laid out. Every scroller offset is derived from it, and
	 * those methods do nothing while it is 0.
	 */
	private int mainViewHeight = 0;

	/**
	 * Result intent holding the "mapData" JSON extra and, after the second snapshot, the PNG file
	 * Uri. While it is null, sendPressed builds it from the map center.
	 */
	private Intent finalIntent;

	/**
	 * JSON last built by updateIntentData. The first snapshot callback reads "location" and
	 * "venue" from it to place the marker.
	 */
	private JSONObject mapDataObject;

	private TextView headerTextView;

	private ProgressBar progressBar;

	private Button sendButton;
	private TextView title;
	private Button refreshButton;
	private EditText headerEditText;
	
	/**
	 * When non-null, refreshes repeat an explore call with this section; when null, they repeat a
	 * text search with currentSearchText.
	 */
	private String currentSearchSectionName = null;
	/**
	 * Query text repeated by refreshFoursquareMainScreenTimer when no section is set. null is sent
	 * as an empty query.
	 */
	private String currentSearchText = null;

	/**
	 * Timer that clears _isAnimating 1.5 s after adjustMapPins starts a camera scroll.
	 */
	private Timer animationTimer;

	/**
	 * Makes onCameraChange skip exactly one camera change. toggleVenueList sets it so re-centering
	 * after the panel moves does not switch to pin mode.
	 */
	private boolean ignoreRequest = false;
	private Timer addressTimer;
	/**
	 * Set on the first launch. The next updateVenuesListView clears it and re-centers on the
	 * device once the first venues are shown.
	 */
	private boolean cacheCenter = false;
	/**
	 * Tells textChangeListener to skip one change: the one caused when the saved text is put back
	 * on focus loss.
	 */
	private boolean ignoreTextChange = false;
	/**
	 * Records whether the map followed the device when the search view opened. Search results then
	 * re-center on the device only in that case.
	 */
	private boolean wasCenteredBeforeSearch = false;
	/**
	 * Debounce timers. Callers always purge the old one before scheduling a new one, so only the
	 * latest request runs.
	 */
	private Timer foursquareEditTextFocusTimer;
	private Timer foursquareMainScreenTimer;

	/**
	 * First part of the last reverse-geocoded address, used as the subtitle when a pin or the
	 * current location is sent.
	 */
	private String geocoderShortenedAddress;
	/**
	 * Full address of the last geocoded point, or of the venue once its details are shown.
	 */
	private String venueFullAddress;

	//saves the lat/long and whether or not current location is pressed before the venue detail layout.
	private LatLng latLngBeforeVenueDetails;
	/**
	 * Mode to restore when markers are shown again. hideAllMarkersBut stores it together with
	 * latLngBeforeVenueDetails.
	 */
	private boolean centeredBeforeVenueDetails;


	private FoursquareDetails timelineVenueDetails;
	private Target target;

	/**
	 * Venue shown in the details panel. onLocationChanged redraws its distance text, and
	 * hideVenueDetails clears it.
	 */
	private FoursquareDetails currentVenue = null;

	private FoursquareManager foursquareManager = null;

	/**
	 * Progress dialog shown while sending. It is dismissed by the second snapshot callback, or by
	 * the first one on a JSON error.
	 */
	private ProgressDialog sendingDialog = null;
	private File snapshotSquiggleFile;

	private SearchCategoriesAdapter searchCategoriesAdapter;
	/**
	 * Map center captured when the search view opens. Every search issued while typing uses it,
	 * even if the map moves meanwhile.
	 */
	private LatLng searchCenterLatLng;
	
	private LocalBroadcastManager localBroadcastManager; 
	private BroadcastReceiver broadcastReceiver;

	private FoursquareVenuesAdapter venueListAdapter;
	
	/**
	 * Tapping a venue row narrows the map to that venue's marker and opens its details.
	 */
	private OnItemClickListener venueItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			if (position == venueListAdapter.getCount()) {
				// Filler. Ignore.
			} else {
				// The divider added in onCreateView is a header, so raw list positions run one
				// ahead of adapter and marker indexes.
				int headerCount = venueListView.getHeaderViewsCount();
				// l.getAdapter() is the header-wrapping adapter, which subtracts the header count
				// itself, so the raw position picks the right venue.
				FoursquareDetails details = (FoursquareDetails) ((Adapter) l.getAdapter()).getItem(position); // Yes I want to ignore offset here.
				// Example: with one header, tapping raw position 3 picks adapter item 2 and marker
				// 2, the one labelled "3".
				hideAllMarkersBut(position - headerCount);
				showVenueDetails(details.getId());
			}
		}
	};

	private TextWatcher textChangeListener = new TextWatcher() {

		// Remembers whether the last edit removed characters; afterTextChanged uses it to clear a
		// whole explore label at once.
		boolean isBackspacePressed = false;

		// Example: deleting one character gives before=1 and count=0, which counts as a backspace;
		// typing one character gives before=0 and count=1, which does not.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			isBackspacePressed = before > count;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (ignoreTextChange) {
				// Ignore. This is a side effect from setText("").
				ignoreTextChange = false;
			} else {
				// Before of After text has changed is not guaranteed to have the accurate text string.
				// Thus we grab it from the editText.
				if (isBackspacePressed == true && searchUsingExplore == true) {
					// The explore label is treated as one token: a single backspace wipes it, and
					// setText("") fires this watcher again with empty text, which resets the
					// adapter.
					searchUsingExplore = false;
					isBackspacePressed = false;
					headerEditText.setText("");
				} else {
					// We have a free flowing search.
					final String searchText = headerEditText.getText().toString();
					if (searchText.equalsIgnoreCase("") == false) {
						// Category matching is local to the manager and returns at once; only the
						// venue search below goes to the network.
						ArrayList<FoursquareCategory> categories = foursquareManager.searchCategories(searchText);
						// We need to limit our search to only 5 top results.
						while (categories.size() > 5) {
							// Keeps the first five matches by removing index 5 until the size is
							// 5. For example, 8 matches become the first 5.
							categories.remove(5);
						}
						searchCategoriesAdapter.setCategories(categories);

						// Captured on the UI thread so that the background task and the marker fit
						// both use the center from when the search view opened.
						final LatLng center = searchCenterLatLng;

						// Now go fetch our venues. First come first serve when dealing with the encoding of the string.
						GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
							@Override
							public void run() {
								// If encoding fails, the raw text is sent as is.
								String encodedSearchText = searchText;
								try {
									encodedSearchText = URLEncoder.encode(searchText, "UTF-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}

								// Records a text search so that a later refresh timer repeats this
								// query rather than an explore section.
								currentSearchSectionName = null;
								currentSearchText = searchText;
								// Blocking network call; it is safe here only because this task
								// runs off the UI thread.
								final ArrayList<FoursquareDetails> venues = foursquareManager.search(center, encodedSearchText, "");
								String s = headerEditText.getText().toString();
								if (s.equalsIgnoreCase(searchText)) {
									// Some time has passed between the time this search was issued to the time it was completed.
									// The current search string needs to be the same as when the search was issued, otherwise the
									// result is implicitly declared invalid, i.e. the user has changed the text again.
									GrandCentralDispatch.runOnUiThread(new Dispatchable() {
										@Override
										public void run() {
											// Nearest first, measured from currentLocation (see
											// VenueComparator).
											Collections.sort(venues, new VenueComparator());
											searchCategoriesAdapter.setVenues(venues);
											updateVenuesListView(venues); // Need to do this because it also places the map markers.
											// The marker fit moves the camera away. These calls
											// re-center on the device at once and again 3 s later,
											// with zoom clamping both times.
											if (wasCenteredBeforeSearch == true) {
												centerPressed(true, true);
												GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
													@Override
													public void run() {
														centerPressed(true, true);
													}
												}, 3000);
											}	
										}
									});
								}
							}
						});
					} else {
						// With both lists null, getChildrenCount shows the ten default sections
						// again.
						searchCategoriesAdapter.setCategories(null);
						searchCategoriesAdapter.setVenues(null);
					}
				}
				if (s.length() == 0 && headerTextView != null) {
					headerTextView.setText(R.string.location_search_categories);
					if (sectionsHeaderReturnToMap != null) {
						sectionsHeaderReturnToMap.setPadding(0,0,0,0);
					}
					returnToMapTextView.setVisibility(View.GONE);
					returnToMapImageView.setVisibility(View.GONE);
				}
			}
		}
	};

	private TextView returnToMapTextView;

	private ImageView returnToMapImageView;

	/**
	 * Builds the view tree, reads the optional "data" argument, initializes the map, wires the
	 * search list, venue list and photo pager, and parks all three scrollers off-screen. Location
	 * work starts later, in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location, container, false);

		setHasOptionsMenu(true);

		localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		broadcastReceiver = new PartnerLocationBroadcastReceiver();

		user = User.getInstance(getSupportActivity());
		romeo = Romeo.getInstance(getSupportActivity());
		foursquareManager = FoursquareManager.getInstance(getSupportActivity());

		Bundle bundle = getArguments();

		// A missing or unparseable "data" string leaves mapData null, so the fragment runs in
		// normal picking mode.
		if (bundle != null) {
			String mapDataString = bundle.getString("data");
			if (mapDataString != null) {
				try {
					mapData = new JSONObject(mapDataString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			openedFromTimeline = mapData != null;
		}

		mapFragmentLayout = (ContentFrameLayout) view.findViewById(R.id.mapFragmentLayout);
		this.mainView = (FrameLayout) view.findViewById(R.id.mainView);
		this.mapView = (MapView) view.findViewById(R.id.map); // Without being added to a r.map fragment, the Map must be manually initialized.
		this.mapView.onCreate(null);
		this.mapView.onResume();
		// MapView is used directly rather than through a map fragment, so its onCreate and
		// onResume must be called by hand before getMap can return a map.
		createMapIfReady();

		mapScreenshotImageView = (ImageView) view.findViewById(R.id.mapScreenshotImageView);
		
		searchListView = (ExpandableListView) view.findViewById(R.id.sectionsList);
		// Must run after searchListView is found, because it attaches the adapter and expands the
		// groups on that view.
		prepareSearchView();
		
		venueListView = (ListView) view.findViewById(R.id.venueList);
		venueSecondaryLayout = (ContentFrameLayout) view.findViewById(R.id.venueSecondaryLayout);
		venueListLayout = (RelativeLayout) view.findViewById(R.id.venueListLayout);
		venuePhotoPager = (ViewPager) view.findViewById(R.id.venuePhotoPager);
		venuePhotoPagerAdapter = new VenuePhotoPagerAdapter();
		venuePhotoPager.setAdapter(venuePhotoPagerAdapter);
		venuePhotoPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.venuePhotoPagerIndicator);
		venuePhotoPagerIndicator.setViewPager(venuePhotoPager);

		mapActions = (ContentRelativeLayout) view.findViewById(R.id.mapActions);

		// mainView is not measured yet, so the visible window height is used as a start position
		// below the screen.
		Rect rectangle= new Rect();
		Window window= getSupportActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int height = rectangle.height();

		venuePhotoToggle = (ImageView) view.findViewById(R.id.venuePhotoToggle);
		venueCenter = (ImageView) view.findViewById(R.id.venueCenter);
		venueListToggle = (ImageView) view.findViewById(R.id.venueListToggle);
		venuePhotos = (FrameLayout) view.findViewById(R.id.venuePhotos);
		venuePhotosLayout = (LinearLayout) view.findViewById(R.id.venuePhotosLayout);

		venueDetailsLayout = (RelativeLayout) view.findViewById(R.id.venueDetailsLayout);
		// Consuming every touch stops taps on the details panel from reaching the map underneath.
		venueDetailsLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		venueDetailsLoadingLayout = (FrameLayout) view.findViewById(R.id.venueDetailsLoadingLayout);
		sendCurrentLocationLayout = (RelativeLayout) view.findViewById(R.id.sendCurrentLocationLayout); // Contains " send current location " pin.
		sendCurrentLocationTextView = (TextView) view.findViewById(R.id.sendCurrentLocation); // " send current location "
		currentLocationPin = (ImageView) view.findViewById(R.id.currentLocationPin); // Center that comes up when the map is moved off current location.
		currentStreetAddressTextView = (TextView) view.findViewById(R.id.currentStreetAddress);

		// The photo toggle, center button and list toggle are the three buttons on the panel edge.
		venuePhotoToggle.setOnClickListener(new OnClickListener() { public void onClick(View v) { toggleVenuePhotos(); } } );
		venueCenter.setOnClickListener(new OnClickListener() { public void onClick(View v) { centerPressed(true); } } );
		venueListToggle.setOnClickListener(new OnClickListener() { public void onClick(View v) { toggleVenueList(true); } } );

		// In timeline mode the send pin bar is hidden, and the venue list stays hidden.
		if (openedFromTimeline) {
			sendCurrentLocationLayout.setVisibility(View.GONE);
			hideVenueList(false);
		}

		// Only the map scroller resizes the map; the other two move content layouts.
		mapMarkerScroller = new LocationScroller(getSupportActivity(), true);
		venueSecondaryScroller = new LocationScroller(getSupportActivity(), venueSecondaryLayout, false);
		mapActionsScroller = new LocationScroller(getSupportActivity(), mapActions, false);

		// Immediate scrolls set the final position and offset with no animation, so the panels
		// start out of sight. The action bar sits 25 px higher.
		venueSecondaryScroller.scrollTo(height, true);
		mapMarkerScroller.scrollTo(height, true);
		mapActionsScroller.scrollTo(height - 25, true); // Minus 25 to accomodate shadow.

		View dividerLine = new View(getSupportActivity()); // Dont remove. Need to add invisible divider line to hide
		// funny rendering near progressbar sliding (caused by overscroll when venuelist position is negative).
		dividerLine.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		dividerLine.setBackgroundResource(R.color.background_gray); // Need to match background of list header or it shows up.
		// Passing false for isSelectable makes the divider inert, but it still counts as position
		// 0 (see venueItemClickListener).
		venueListView.addHeaderView(dividerLine, null, false);
		// The adapter starts with no venues; updateVenuesListView fills it.
		venueListAdapter = new FoursquareVenuesAdapter(getSupportActivity(), null);
		venueListView.setAdapter(venueListAdapter);
		venueListView.setOnItemClickListener(venueItemClickListener);

		// Neither panel is showing yet, so these calls do nothing beyond what their own guards
		// allow.
		hideVenueList(true);
		hideVenueDetails(true);
		
		// Cache our category data for search.
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
			@Override
			public void run() {
				foursquareManager.categories();
			}
		});
	
		return view;
	}

	/**
	 * In picking mode it checks Play services, GPS and network (each shows its own dialog on
	 * failure), connects the location client and registers for partner updates. In timeline mode
	 * it rebuilds the stored view from mapData after short delays.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!openedFromTimeline) {
			// Reports live status 11 to PollingService; the code is passed as is.
			PollingService.sendLiveStatus(11);
			
			// The && short-circuits, so the GPS dialog appears only when Play services are
			// present. Both checks return false after showing their dialog.
			if (servicesConnected() && locationIsOn()) {
				if (internetIsOn()) {
					// connect is asynchronous; location updates start in onConnected.
					setUpLocationClientIfNeeded();
					locationClient.connect();
					
					// The map is fetched again because onPause turned off the my-location layer.
					map = mapView.getMap();
					if (map != null) {
						map.setMyLocationEnabled(true);
					}
				}
				// Registered here without a network connection too, so partner markers still
				// arrive.
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.mivefen.juliet.data_updates");
				
				localBroadcastManager.registerReceiver(broadcastReceiver, filter);
			}
		} else {
			// Came from Timeline.
			
			GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
				@Override
				public void run() {
					// Runs 100 ms later. It calls moveCamera on map, so the map must exist by
					// then.
					mapFragmentLayout.setVisibility(View.INVISIBLE);
					
					// Reobtain data for map based on mapData.
					locationName = mapData.optString("title");
					// These keys are the ones written by updateIntentData when this location was
					// sent.
					isCurrentLocation = mapData.optBoolean("isCurrentLocation");
					isVenue = mapData.optBoolean("isVenue");
					
					// For a venue, the details are fetched again by ID, and the marker goes at the
					// "location" point.
					if (isVenue) {
						JSONObject venue = mapData.optJSONObject("venue");
						if (venue != null) {
							String id = venue.optString("id");
							showVenueDetails(id);
						}
						
						JSONObject locationObject = mapData.optJSONObject("location");
						if (locationObject != null) { 
							final double latitude = locationObject.optDouble("latitude");
							final double longitude = locationObject.optDouble("longitude");
							final String title = mapData.optString("title");
							final String subtitle = mapData.optString("subtitle");
							// Zooms first; the center move and the marker follow after a delay, so
							// the move uses the panel offset in effect by then.
							map.moveCamera(CameraUpdateFactory.zoomTo(17));
							
							GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
								@Override
								public void run() {
									animateLocationToCenter(new LatLng(latitude, longitude), false, null);
									
									Marker m = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(subtitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_marker)));
									m.showInfoWindow();
								}
							}, 500);
						}
					} else {
						// For a pin or current location, the marker goes at the "center" point
						// with the stored title and subtitle.
						JSONObject center = mapData.optJSONObject("center");
						if (center != null) {
							final double latitude = center.optDouble("latitude");
							final double longitude = center.optDouble("longitude");
							final String title = mapData.optString("title");
							final String subtitle = mapData.optString("subtitle");
							map.moveCamera(CameraUpdateFactory.zoomTo(17));
							
							GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
								@Override
								public void run() {
									animateLocationToCenter(new LatLng(latitude, longitude), false, null);
									
									Marker m = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(subtitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_marker)));
									m.showInfoWindow();
								}
							}, 250);
						}
					}
				}
			}, 100);
		}
		// Unregistering first keeps a single registration whichever branch ran above; timeline
		// mode registers too, so partner markers still show.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivefen.juliet.data_updates");
		
		localBroadcastManager.registerReceiver(broadcastReceiver, filter);
		
		// Get the height of the view once its drawn so we can scroll down it later.
		GrandCentralDispatch.runOnUiThread(new Dispatchable() {
			public void run() {
				// If mainView has no height yet, this stays 0; maximizeVenueDetails reads it again
				// later, and the other scroller methods skip until it is set.
				mainViewHeight = mainView.getHeight();
			}
		});
	}
	
	/**
	 * Attaches the four-group adapter, removes the group arrow, blocks collapsing and expands
	 * every group, so the list reads as one flat, sectioned menu.
	 */
	public void prepareSearchView() {
		// Connect adapter.
		searchCategoriesAdapter = new SearchCategoriesAdapter();
		searchListView.setAdapter(searchCategoriesAdapter);

		// Disable groupView collapse.
		searchListView.setGroupIndicator(null);

		// Returning true marks the click as handled, so groups never collapse.
		searchListView.setOnGroupClickListener(new OnGroupClickListener() {
			// Lock so that section cannot be collapsed.
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		// Expand sections.
		searchListView.expandGroup(0);
		// Groups: 0 is the "Show results on map" row, 1 the ten default sections, 2 matching
		// categories, 3 matching venues.
		searchListView.expandGroup(1);
		searchListView.expandGroup(2);
		searchListView.expandGroup(3);

		// Connect listener.
		searchListView.setOnChildClickListener(new OnChildClickListener() {
			// Handles taps on any search row: group 0 returns to the map, group 1 runs an explore,
			// group 2 a category search, and group 3 opens one venue.
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
				if (groupPosition == 0) { // Is Show Results on Map
					Trace.d(TAG, "Show on map");
					// Keeps the typed text so that it is put back in the field after focus is
					// lost.
					savedEditTextString = headerEditText.getText().toString();
					editTextHasFocus = false;
					hideSearchView();
					// Re-centers with zoom now, and without zoom 3 s later, only when the search
					// started from current-location mode.
					if (wasCenteredBeforeSearch == true) {
						centerPressed(true, true);
						GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
							@Override
							public void run() {
								centerPressed(false, true);
							}
						}, 3000);
					}	
				} else if (groupPosition == 1) { // Is Section
					// childPosition indexes the fixed section list built in the
					// SearchCategoriesAdapter constructor.
					ArrayList<FoursquareSection> categories = searchCategoriesAdapter.getSections();
					final FoursquareSection category = categories.get(childPosition);
					String searchTemp = null;
					String searchText = null;
					
					// The cases fall through on purpose. Position 1 sets "topPicks" and the
					// popular label; position 9 sets "trending"; position 0 sets "" and the nearby
					// label. Each later case keeps values already set because it checks for null
					// first.
					switch (childPosition) {
					case 1:
						Trace.d(TAG, "Search popular");
						searchTemp = "topPicks";
						searchText = getSupportActivity().getString(R.string.location_search_popular);
					case 9:
						Trace.d(TAG, "Search trending");
						if (searchTemp == null) {
							searchTemp = "trending";
							searchText = getSupportActivity().getString(R.string.location_search_trending);
						}
					case 0:
						Trace.d(TAG, "Search nearby");
						if (searchTemp == null) {
							searchTemp = "";
							searchText = getSupportActivity().getString(R.string.location_search_nearby);
						}
						break;
					default:
						break;
					}

					Trace.d(TAG, "Search sections " + childPosition + ", " + category.getName());
					// Taken before the search view hides, so the explore runs around the point the
					// user was looking at.
					final LatLng center = getCenter();

					// Plain sections explore by their own section key.
					if (searchTemp == null) {
						// Every other section sends its query as the explore section and puts its
						// display name in the field.
						searchTemp = category.getQuery();
						// The section's name becomes the field text shown when the search closes.
						searchText = category.getName();
					}

					try {
						// If encoding fails, the unencoded key is kept.
						searchTemp = URLEncoder.encode(searchTemp, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					// Setting the section and clearing the text makes later refreshes repeat this
					// explore.
					currentSearchSectionName = searchTemp;
					currentSearchText = null;

					// Restored into the field by the focus listener when the field loses focus.
					savedEditTextString = searchText; // Entered into edittext.
					hideSearchView();
					// Old markers and rows are hidden and cleared until the new results arrive.
					hideAllMarkers();
					venueListAdapter.setVenues(null);

					GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
						@Override
						public void run() {
							// Read on the background thread when the task starts, not when the
							// results arrive.
							final boolean shouldCenter = isCurrentLocation;
							// Blocking explore call; currentSearchSectionName is read here, after
							// it was set above on the UI thread.
							final ArrayList<FoursquareDetails> venues = foursquareManager.explore(center, currentSearchSectionName);
							GrandCentralDispatch.runOnUiThread(new Dispatchable() {
								@Override
								public void run() {
									// The list is sorted before it is handed on, so marker numbers
									// follow distance order.
									Collections.sort(venues, new VenueComparator());
									updateVenuesListView(venues);
									venueListAdapter.setVenues(venues);
									// Re-centers without zoom changes, now and again 1 s later.
									if (shouldCenter == true) {
										centerPressed(true, false);
										GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
											@Override
											public void run() {
												centerPressed(false, false);
											}
										}, 1000);
									}
								}
							});
						}
					});
				} else if (groupPosition == 2) {
					Trace.d(TAG, "Categories " + childPosition);
					// Group 2 rows exist only while categories is non-null, so this list is
					// present when such a row is clicked.
					final ArrayList<FoursquareCategory> categories = searchCategoriesAdapter.getCategories();
					final FoursquareCategory category = categories.get(childPosition);
					Trace.d(TAG, "Search categories " + childPosition + ", " + category.getName());

					if (category != null) {
						final LatLng center = getCenter();
						// A category search sends an empty query and filters by category ID.
						final String finalID = category.getID();
						savedEditTextString = category.getName(); // Entered into edittext.

						hideSearchView();
						hideAllMarkers();
						venueListAdapter.setVenues(null);

						GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
							@Override
							public void run() {
								// Blocking call on the background thread; the results are used
								// only on the UI thread below.
								final ArrayList<FoursquareDetails> venues = foursquareManager.search(center, "", finalID);
								GrandCentralDispatch.runOnUiThread(new Dispatchable() {
									@Override
									public void run() {
										Collections.sort(venues, new VenueComparator());
										updateVenuesListView(venues);
										venueListAdapter.setVenues(venues);

										hideSearchView();

										// Re-centers only if the search began in current-location
										// mode, now and again 1 s later.
										if (wasCenteredBeforeSearch == true) {
											centerPressed(true, false);
											GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
												@Override
												public void run() {
													centerPressed(false, false);
												}
											}, 1000);
										}	
									}
								});
							}
						});
					}
				} else if (groupPosition == 3) {
					Trace.d(TAG, "Venues " + childPosition);
					// The field is emptied because a single venue, not a query, is now shown.
					savedEditTextString = ""; // Entered into edittext.
					ArrayList<FoursquareDetails> venues = searchCategoriesAdapter.getVenues();
					FoursquareDetails venue = venues.get(childPosition);
					// Search venue rows were passed to addFoursquareMarkers in this same order, so
					// childPosition is also the marker index.
					hideAllMarkersBut(childPosition);
					showVenueDetails(venue.getId());
				}
				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});
	}

	/**
	 * Resets the adapter to the default sections and empties the field. It also captures the
	 * search center and the current-location mode, which every search in this session uses.
	 */
	public void showSearchView() {
		searchCategoriesAdapter.setCategories(null);
		searchCategoriesAdapter.setVenues(null);
		headerEditText.setText("");
		searchListView.setVisibility(View.VISIBLE);
		searchCenterLatLng = getCenter();
		// Read back when results arrive, to decide whether to re-center on the device.
		wasCenteredBeforeSearch = isCurrentLocation;
	}

	/**
	 * Hidden with INVISIBLE rather than GONE; updateVenuesListView uses this visibility to choose
	 * the center for the marker fit.
	 */
	public void hideSearchView() {
		searchListView.setVisibility(View.INVISIBLE);
		hideKeyboard();
	}

	/**
	 * Hides the list, marks details as showing, fetches the venue in the background and fills the
	 * panel on the UI thread. It also slides the panel up to the maximized position.
	 */
	public void showVenueDetails(final String venueID) {
		if (_isVenueListShowing) {
			hideVenueList(true);
		}
		
		// Obtain venue details.
		_isVenueDetailsUpdated = false;
		// Set before the request starts (a cached venue returns at once) so the background check
		// accepts the result; hideVenueDetails clears it so that a late result is dropped.
		boolean wasShowing = _isVenueDetailsShowing;
		_isVenueDetailsShowing = true;
		// When the venue comes from the manager's cache, the result can be posted right away,
		// which is why the flags above are set first.
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
			@Override
			public void run() {
				final FoursquareDetails details = foursquareManager.venue(venueID);
				if(_isVenueDetailsShowing) {	// If the user hits the back button before the request returns, this prevents us from showing old data.
					GrandCentralDispatch.runOnUiThread(new Dispatchable() {
						@Override
						public void run() {
							// Once true, the menu rebuild shows the title instead of the refresh
							// button.
							_isVenueDetailsUpdated = true;
							venueCenter.setVisibility(View.VISIBLE);
							venueDetailsLayout.setVisibility(View.VISIBLE);
							venueDetailsLoadingLayout.setVisibility(View.INVISIBLE);
							venuePhotosLayout.setVisibility(View.VISIBLE);
							
							updateVenueDetailsLayout(details);
							
							// Updated after updateVenueDetailsLayout has set the pager's photos.
							if(venuePhotoPagerAdapter.getCount() > 0) {
								venuePhotoToggle.setVisibility(View.VISIBLE);
							} else {
								venuePhotoToggle.setVisibility(View.GONE);
							}
							getSupportActivity().supportInvalidateOptionsMenu();
						}
					});
				}
			}
		});
		
		// A first open shows the loading cover and clears the maximized flag, so
		// maximizeVenueDetails runs; an update keeps the old content visible.
		if(!wasShowing) { // If updating, don't show loading layout.
			if(!_isVenueDetailsUpdated) {
				venueDetailsLoadingLayout.setVisibility(View.VISIBLE);
			}
			_isVenueDetailsMaximized = false;
		}
		getSupportActivity().supportInvalidateOptionsMenu();
		// Slides the panel to 40% of the screen height (see maximizeVenueDetails).
		maximizeVenueDetails(false);
	}

	/**
	 * Hides photos and both detail layers and clears currentVenue. Calling it when details are not
	 * showing does nothing.
	 */
	public void hideVenueDetails(boolean immediate) {
		if (_isVenueDetailsShowing) {
			venuePhotoToggle.setVisibility(View.INVISIBLE);
			hideVenuePhotos();
			venueDetailsLoadingLayout.setVisibility(View.INVISIBLE);
			venueDetailsLayout.setVisibility(View.INVISIBLE);
			
			// Clearing this also makes any pending background result from showVenueDetails be
			// dropped.
			_isVenueDetailsShowing = false;
			currentVenue = null;
			getSupportActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Moves the panel top to two fifths of the screen height, with the action bar just above it.
	 */
	public void maximizeVenueDetails(boolean immediate) {
		if (_isVenueDetailsShowing && _isVenueDetailsMaximized == false) {
			// Reads the height lazily, because onResume may have read it before layout.
			if (mainViewHeight == 0) {
				mainViewHeight = mainView.getHeight();
			}
			int actionsHeight = mapActions.getHeight();
			// If the view is still unmeasured, nothing moves and the flag stays false, so a later
			// call can retry.
			if (mainViewHeight != 0) {
				// Example: a mainView 1000 px tall with a 60 px action bar puts the panel at 400
				// and the actions at 340.
				int offset = mainViewHeight * 2 / 5;
				venueSecondaryScroller.scrollTo(offset, immediate);
				mapActionsScroller.scrollTo(offset - actionsHeight, immediate);
				_isVenueDetailsMaximized = true;
			}
		}
	}

	/**
	 * Lowers the panel so that only the venue header stays visible above the bottom edge.
	 */
	public void minimizeVenueDetails(boolean immediate) {
		if (_isVenueDetailsShowing && _isVenueDetailsMaximized == true) {
			int mainHeight = mainViewHeight;
			int actionsHeight = mapActions.getHeight();
			// venueDetailsHeaderLeft is assigned in updateVenueDetailsLayout, so this relies on
			// details having been filled at least once.
			int detailsHeaderHeight = venueDetailsHeaderLeft.getHeight();
			if (mainHeight != 0 && detailsHeaderHeight != 0 && actionsHeight != 0) {
				// Example: 1000 px minus a 120 px header gives an offset of 880 px.
				int offset = mainHeight - detailsHeaderHeight;
				venueSecondaryScroller.scrollTo(offset, immediate);
				mapActionsScroller.scrollTo(offset - actionsHeight, immediate);
				_isVenueDetailsMaximized = false;
				hideVenuePhotos(); // No photos when it is minimized.
			}
		}
	}

	/**
	 * Does nothing unless details are showing.
	 */
	public void toggleVenueDetails() {
		if (_isVenueDetailsShowing) {
			if (_isVenueDetailsMaximized) {
				minimizeVenueDetails(false);
			} else {
				maximizeVenueDetails(false);
			}
		}
	}

	/**
	 * Replaces the details panel with the list and slides it to the maximized position.
	 */
	public void showVenueList() {
		if (_isVenueDetailsShowing) {
			hideVenueDetails(true);
		}
		// We dont want to mess with the layouts if it is already showing.
		if (!_isVenueListShowing) {
			// Open info windows are closed so they do not hang over the list.
			hideAllMarkerInfoWindows();
			venueListLayout.setVisibility(View.VISIBLE);
			venueCenter.setVisibility(View.VISIBLE);
			venueListToggle.setVisibility(View.VISIBLE);
			venueListToggle.setImageResource(R.drawable.location_venues_down);
			// Clearing the flag here lets maximizeVenueList move the panel even if it was last
			// maximized.
			_isVenueListMaximized = false;
		}
		// Set outside the guard, so a call while the list is already showing just re-maximizes it.
		_isVenueListShowing = true;
		maximizeVenueList(false);
	}

	/**
	 * Hides the toggle and the list layer. It does not scroll the panel.
	 */
	public void hideVenueList(boolean immediate) {
		if (_isVenueListShowing) {
			venueListToggle.setVisibility(View.INVISIBLE);
			venueListLayout.setVisibility(View.INVISIBLE);
			_isVenueListShowing = false;
		}
	}

	/**
	 * Same 40% position as the details panel, but the map scroller also resizes the map.
	 */
	public void maximizeVenueList(boolean immediate) {
		if (_isVenueListShowing && _isVenueListMaximized == false) {
			venueListToggle.setImageResource(R.drawable.location_venues_down);
			int height = mainViewHeight;
			int actionsHeight = mapActions.getHeight();
			// Needs both mainView and the action bar measured; otherwise nothing moves and the
			// flag stays false.
			if (height != 0 && actionsHeight != 0) {
				// Example: with a height of 1000, the offset is 400 and the actions sit at 400
				// minus their own height.
				int offset = height * 2 / 5;
				venueSecondaryScroller.scrollTo(offset, immediate);
				mapMarkerScroller.scrollTo(offset, immediate);
				mapActionsScroller.scrollTo(offset - actionsHeight, immediate);
				_isVenueListMaximized = true;
			}
		}
	}

	/**
	 * Lowers the list so that only the "send current location" bar stays visible at the bottom.
	 */
	public void minimizeVenueList(boolean immediate) {
		if (_isVenueListShowing && _isVenueListMaximized == true) {
			venueListToggle.setImageResource(R.drawable.location_venues_up);
			int mainHeight = mainViewHeight;
			int actionsHeight = mapActions.getHeight();
			// The bar's margins are added below, because getHeight covers only the view itself.
			int detailsHeaderHeight = sendCurrentLocationLayout.getHeight();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sendCurrentLocationLayout.getLayoutParams();
			detailsHeaderHeight = detailsHeaderHeight + params.bottomMargin + params.topMargin; // Paddings not included.
			if (mainHeight != 0 && detailsHeaderHeight != 0 && actionsHeight != 0) {
				// Example: 1000 minus (80 + 10 + 10) puts the panel top at 900.
				int offset = mainHeight -  detailsHeaderHeight;
				venueSecondaryScroller.scrollTo(offset, immediate);
				mapMarkerScroller.scrollTo(offset, immediate);
				mapActionsScroller.scrollTo(offset - actionsHeight, immediate);
				_isVenueListMaximized = false;
			}
		}
	}

	/**
	 * Returns the map point under the middle of mapFragmentLayout. The map scroller resizes that
	 * layout, so this is the middle of the visible map.
	 */
	public LatLng getCenter() {
		LatLng target = null;
		if (map != null) {
			// The camera target is the fallback while the layout has no size. The result is null
			// when there is no map.
			target = map.getCameraPosition().target;
			int height = mapFragmentLayout.getHeight();
			int width = mapFragmentLayout.getWidth();
			if (height != 0 && width != 0) {
				// Example: a 720×520 layout projects the screen point (360, 260).
				target = map.getProjection().fromScreenLocation(new Point(width / 2, height / 2));
			}
		}
		return target;
	}

	/**
	 * Scrolls the camera by the panel offset and marks an animation for 1.5 s, so onCameraChange
	 * ignores the moves it causes.
	 */
	public void adjustMapPins() {
		boolean maximize = false;
		if (_isVenueListShowing && _isVenueListMaximized == true) maximize = true;
		if (_isVenueDetailsShowing && _isVenueListMaximized == true) maximize = true;
		int height = mainViewHeight;
		if (height != 0) {
			// Example: height 1000 and list top 120 give 300 − 60 = 240 px. The camera scrolls
			// down by that when maximized, and up otherwise.
			float adjustment = (float) height * 3/10 - venueListView.getTop()/2 ;
			if (maximize) {
				map.animateCamera(CameraUpdateFactory.scrollBy(0, adjustment));
			} else {
				map.animateCamera(CameraUpdateFactory.scrollBy(0, -1 * adjustment));
			}
			// Each call replaces the pending reset, so _isAnimating clears 1.5 s after the latest
			// call.
			purgeTimer(animationTimer);
			animationTimer = new Timer();
			animationTimer.schedule(new TimerTask() {
				public void run() {
					_isAnimating = false;
				}
			}, 1500);
			// The reset runs on the timer's own thread, not the UI thread.
			_isAnimating = true;
		}
	}

	/**
	 * Switches the list between maximized and minimized and keeps the same map point centered for
	 * the new panel position.
	 */
	public void toggleVenueList(boolean adjust) {
		if (_isVenueListShowing) {
			// The center is read before the panel moves, because getCenter depends on the map
			// layout's size.
			LatLng center = getCenter();
			if (_isVenueListMaximized) {
				minimizeVenueList(false);
			} else {
				maximizeVenueList(false);
			}
			ignoreRequest = true; // Ignore the animation call for the camera.
			// animateLocationToCenter reads the new maximized flag, so the point lands correctly
			// for the new panel position.
			animateLocationToCenter(center, true, null);
		}
	}

	// Animation
	public void showVenuePhotos() {
		// Fades the photo layer in over 1.2 s; fillAfter keeps it fully opaque afterwards. It also
		// maximizes the details panel so the photos have room.
		if (_isVenuePhotosShowing == false) {
			venuePhotoToggle.setImageResource(R.drawable.location_photos_map);
			venueCenter.setVisibility(View.INVISIBLE);
			venuePhotos.setVisibility(View.VISIBLE);
			// Maximizes the details panel, because minimizeVenueDetails always hides photos.
			maximizeVenueDetails(false);

			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(1200);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setInterpolator(new SmoothInterpolator());
			venuePhotos.startAnimation(alphaAnimation);
			_isVenuePhotosShowing = true;
		}
	}

	/**
	 * Fades the photo layer out; it is set GONE only once the fade has ended, so the fade stays
	 * visible.
	 */
	public void hideVenuePhotos() {
		if (_isVenuePhotosShowing) {
			venueCenter.setVisibility(View.VISIBLE);
			venuePhotoToggle.setImageResource(R.drawable.location_photos_photo);

			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(1200);
			alphaAnimation.setInterpolator(new SmoothInterpolator());
			alphaAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					// Runs after the 1.2 s fade.
					venuePhotos.setVisibility(View.GONE);
				}
			});

			venuePhotos.startAnimation(alphaAnimation);
			// The flag changes at once, so a toggle during the fade starts a fade-in.
			_isVenuePhotosShowing = false;
		}
	}
	
	public void toggleVenuePhotos() {
		if (_isVenuePhotosShowing) {
			hideVenuePhotos();
		} else {
			showVenuePhotos();
		}
	}

	/**
	 * Returns true when Play services are usable; otherwise it shows the service's own error
	 * dialog, when one exists, and returns false.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.
				isGooglePlayServicesAvailable(getSupportActivity());

		if (resultCode == ConnectionResult.SUCCESS) {
			Log.d(TAG, "Available");
			return true;
		} else {
			// Request code 0 here, unlike showErrorDialog.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode,
					getSupportActivity(),
					0);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
		return false;
	}

	/**
	 * Checks only the GPS provider. When it is off, it offers the location settings screen and
	 * returns false; network location alone does not count.
	 */
	public boolean locationIsOn() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// The manager is cached; onPause nulls it, so it is fetched again after a resume.
		if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
			return true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
			builder.setTitle(R.string.location_gps_on_dialog_on);
			builder.setMessage(R.string.location_gps_on_dialog_message);
			builder.setPositiveButton(R.string.location_gps_on_dialog_on, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity(myIntent);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Reached only when GPS is off.
		return false;
	}

	/**
	 * Counts a connecting network as available; with no active network it offers the Wi-Fi
	 * settings and returns false.
	 */
	public boolean internetIsOn() {
		boolean retval = true;
		ConnectivityManager cm =
				(ConnectivityManager) getSupportActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting());
		if (isConnected == false) {
			retval = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
			builder.setTitle(R.string.location_internet_on_dialog_title);
			builder.setMessage(R.string.location_internet_on_dialog_message);
			builder.setPositiveButton(R.string.location_internet_on_dialog_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS );
					startActivity(myIntent);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return retval;
	}

	/**
	 * When Play services are available, it starts the MapView, turns off indoor maps, zoom and
	 * tilt controls, rotation and the built-in location button, and in picking mode attaches the
	 * marker and info-window listeners. Otherwise it warns once.
	 */
	private void createMapIfReady() {
		int isGooglePlaySupported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getSupportActivity());
		// If services are missing, map stays null, and every later use guarded by map != null does
		// nothing.
		if (isGooglePlaySupported == ConnectionResult.SUCCESS) {
			this.mapView.onCreate(null);
			this.mapView.onResume();
			this.map = mapView.getMap();
			if (map != null) {
				map.setMyLocationEnabled(true);
				map.setIndoorEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setTiltGesturesEnabled(false);
				map.getUiSettings().setRotateGesturesEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				
				// Timeline mode keeps the default marker clicks and info windows.
				if (!openedFromTimeline) {
					map.setOnMarkerClickListener(this);
					map.setOnInfoWindowClickListener(this);
					
					// Use custom info window for foursquare venues.
					map.setInfoWindowAdapter(new FoursquareInfoWindowAdapter());
				}
			}
			// Lets CameraUpdateFactory and BitmapDescriptorFactory be used.
			try {
				MapsInitializer.initialize(getSupportActivity());
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			}
		} else {
			// A preference flag limits the missing-services toast to the first time; it is written
			// with commit, so it is stored synchronously.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
			boolean previouslyWarnedUser = settings.getBoolean("GooglePlayLocationNotAvailableWarning", false);
			if (previouslyWarnedUser == false) {
				Toast.makeText(getSupportActivity(), R.string.location_google_play_services_non_available_warning, Toast.LENGTH_LONG).show();
				PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).edit().putBoolean("GooglePlayLocationNotAvailableWarning", true).commit();
			}
		}
	}

	/**
	 * Creates the client once per resume cycle, because onPause discards it.
	 */
	private void setUpLocationClientIfNeeded() {
		if (locationClient == null) {
			locationClient = new LocationClient(getSupportActivity(), this, this); // Device must have Google Play Services installed.
		}
	}

	/**
	 * Requests periodic updates using REQUEST; onPause removes them before disconnecting.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		locationClient.requestLocationUpdates(REQUEST, this); // Never ending updates.
	}

	/**
	 * Marks loading on the UI thread and empties the list, runs a text search in the background,
	 * then sorts the results and hands them to updateVenuesListView.
	 */
	public void getFoursquareSearchData(final LatLng location, final String query) {
		GrandCentralDispatch.runOnUiThread(new Dispatchable() {
			@Override
			public void run() {
				// While the field has focus, the small bar shows progress; otherwise the menu is
				// rebuilt in its refreshing state.
				if (editTextHasFocus) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					_isRefreshingData = true;
					getSupportActivity().supportInvalidateOptionsMenu();
				}
				// Clears the list at once, so the old rows do not stay next to the new search.
				venueListAdapter.setVenues(null);
			}
		});

		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			@Override
			public void run() {
				String encodedQuery = query; // The query string needs to be transferred into html URL format.
				try {
					// A null query is sent as an empty string; if encoding fails, the raw query is
					// kept.
					encodedQuery = URLEncoder.encode(query != null ? query : "", "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Records the search for later refresh timers.
				currentSearchSectionName = null;
				currentSearchText = query;
				final ArrayList<FoursquareDetails> venues = foursquareManager.search(location, encodedQuery, "");
				GrandCentralDispatch.runOnUiThread(new Dispatchable() {
					@Override
					public void run() {
						// The fragment may have been detached while the request ran; in that case
						// the results are dropped.
						if (getSupportActivity() == null) {
							return;
						}
						if (editTextHasFocus) {
							progressBar.setVisibility(View.GONE);
						} else {
							_isRefreshingData = false;
							getSupportActivity().supportInvalidateOptionsMenu();
						}
						Collections.sort(venues, new VenueComparator());
						updateVenuesListView(venues);
					}
				});
			}
		});
	}

	/**
	 * Like getFoursquareSearchData, but it runs an explore for a section key. section must be
	 * non-null because it is URL-encoded; refreshFoursquareMainScreenTimer calls this only with a
	 * non-null section.
	 */
	public void getFoursquareExploreData(final LatLng location, final String section) {

		GrandCentralDispatch.runOnUiThread(new Dispatchable() {
			@Override
			public void run() {
				if (editTextHasFocus) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					_isRefreshingData = true;
					getSupportActivity().supportInvalidateOptionsMenu();
				}
			}
		});

		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			@Override
			public void run() {
				String encodedSection = section;
				try {
					// If encoding fails, the unencoded section is used.
					encodedSection = URLEncoder.encode(section, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				final ArrayList<FoursquareDetails> venues = foursquareManager.explore(location, encodedSection);

				GrandCentralDispatch.runOnUiThread(new Dispatchable() {
					@Override
					public void run() {
						// Drops the results if the fragment has been detached meanwhile.
						if (getSupportActivity() == null) {
							return;
						}
						if (editTextHasFocus) {
							progressBar.setVisibility(View.GONE);
						} else {
							_isRefreshingData = false;
							getSupportActivity().supportInvalidateOptionsMenu();
						}
						Collections.sort(venues, new VenueComparator());
						updateVenuesListView(venues);
					}
				});
			}
		});
	}

	/**
	 * Copies the venues into the details list for the current focus state. Unless details are
	 * showing, it feeds the list adapter, redraws numbered markers and shows the list. It then
	 * does the one-time re-center from the first launch.
	 */
	public void updateVenuesListView(ArrayList<FoursquareDetails> venues) {
		// This function handles venuesListAdapter.setVenues();
		// Discard the previous details list before the new venues are added.
		if (editTextHasFocus) {
			// The two lists let search results and main-screen results be kept apart while the
			// field has focus.
			detailsListWhenEditTextFocus.clear();
		} else {
			detailsListInMainScreen.clear();
		}

		for (int i = 0; i < venues.size(); i++) {
			FoursquareDetails details = venues.get(i);
			// ONLY set Venue data, not markers.
			if (editTextHasFocus) {
				detailsListWhenEditTextFocus.add(i, details);
			} else {
				detailsListInMainScreen.add(i, details);
			}
		}

		// While a venue is open, only the stored list is updated; markers and the adapter stay as
		// they are.
		if (!_isVenueDetailsShowing) {
			if (editTextHasFocus) {
				venueListAdapter.setVenues(detailsListWhenEditTextFocus);
				// Add custom markers if available.
				if (searchListView.getVisibility() == View.VISIBLE) {
					// While the search view is visible, markers are fitted around the search
					// center instead of the moving map center.
					addFoursquareMarkers(detailsListWhenEditTextFocus, searchCenterLatLng);
				} else {
					addFoursquareMarkers(detailsListWhenEditTextFocus);
				}
			} else {
				venueListAdapter.setVenues(detailsListInMainScreen);
				// Add custom markers if available.
				if (searchListView.getVisibility() == View.VISIBLE) {
					addFoursquareMarkers(detailsListInMainScreen, searchCenterLatLng);
				} else {
					addFoursquareMarkers(detailsListInMainScreen);
				}
			}
			
			// Opens the list on the first results.
			if (_isVenueListShowing == false) {
				showVenueList();
			}
		}
		// cacheCenter is set only by runOnFirstLaunch.
		if (cacheCenter == true) {
			// Called if we have fetched a new list of venues and the infoWindow can be shown.
			cacheCenter = false;
			centerPressed(true);
		}
	}

	/**
	 * Fits the markers around the current visible map center.
	 */
	public void addFoursquareMarkers(ArrayList<FoursquareDetails> detailList) {
		addFoursquareMarkers(detailList, getCenter());
	}

	/**
	 * Replaces all markers with numbered ones, one per venue in list order. It then moves the
	 * camera so that every venue fits in a box centered on center, taller below when the panel
	 * covers the lower screen.
	 */
	public void addFoursquareMarkers(ArrayList<FoursquareDetails> detailList, LatLng center) {
		// clear also removes the partner and screenshot markers, not only venue markers.
		map.clear(); // Removes all markers and overlays.
		
		// Delete all marker objects.
		for (int i = 0; i < markerList.size(); i++) {
			markerList.get(i).remove();
		}
		// markerList is rebuilt below in the same order as detailList.
		markerList.clear();

		// The base marker image is decoded once per call and copied for each venue.
		Bitmap markerIcon = BitmapFactory.decodeResource(getSupportActivity().getResources(), R.drawable.location_square_marker);
		// The bounds start as the single center point and grow to include each venue.
		LatLngBounds bounds = new LatLngBounds(center, center);

		for (int i = 0; i < detailList.size(); i++) {
			FoursquareDetails fsd = detailList.get(i);

			// A new ARGB bitmap is made for each venue, so memory grows with the number of
			// results.
			Bitmap resultBitmap = Bitmap.createBitmap(markerIcon.getWidth(), markerIcon.getHeight(), Bitmap.Config.ARGB_8888); // This line causes memory problems.
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(markerIcon, 0, 0, null);

			Paint textPaint = new Paint();
			textPaint.setARGB(0xC8, 0xFE, 0, 0);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setColor(Color.WHITE);
			// 15 dp converted to pixels; for example, density 2.0 gives 30 px.
			int scaledSize = (int) (15 * getSupportActivity().getResources().getDisplayMetrics().density);
			textPaint.setTextSize(scaledSize);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			int xPos = ( canvas.getWidth() / 2 );
			// Subtracting half of descent plus ascent (ascent is negative) centers the digits
			// vertically. Example: height 60, ascent −28 and descent 7 give 30 + 10.5, cast to 40.
			int yPos = (int) (( canvas.getHeight() / 2 ) - ((textPaint.descent() + textPaint.ascent()) / 2) );

			// Labels start at 1, so marker i reads i+1, matching the row numbers.
			canvas.drawText(((Integer)(i + 1)).toString(), xPos, yPos, textPaint);
			Marker m = map.addMarker(new MarkerOptions().position(fsd.getLatLng()).title(fsd.getName()).snippet(fsd.getAddress()).icon(BitmapDescriptorFactory.fromBitmap(resultBitmap)));

			// Grows the box to include this venue.
			bounds = bounds.including(fsd.getLatLng());
			markerList.add(i, m);
		}

		// Calculate the bounds of the markers to get an acceptable zoom level for the map.
		double left = center.latitude - bounds.southwest.latitude;
		// The variable names do not match their axes. left and right measure latitude below and
		// above center; top and bottom measure longitude east and west of it.
		double right = bounds.northeast.latitude - center.latitude;
		double top = bounds.northeast.longitude - center.longitude;
		double bottom = center.longitude - bounds.southwest.longitude;

		// Taking the larger side makes the box symmetric around center, so center stays in the
		// middle.
		double latitudeSpan = Math.max(left, right);
		double longitudeSpan = Math.max(top, bottom);

		// Padding of 10 dp around the fitted box.
		int scaledSize = (int) (10 * getSupportActivity().getResources().getDisplayMetrics().density);

		// With a maximized panel, the box reaches four spans south, so the venues end up in the
		// upper part of the map, above the panel.
		if ((_isVenueDetailsShowing && _isVenueDetailsMaximized) || (_isVenueListShowing && _isVenueListMaximized) ) {
			LatLng ne = new LatLng(center.latitude + latitudeSpan, center.longitude + longitudeSpan);
			// Example: center latitude 40.00 with venues up to 0.02 north gives bounds from 39.92
			// to 40.02 when maximized, and from 39.98 to 40.02 otherwise.
			LatLng sw = new LatLng(center.latitude - (4 * latitudeSpan), center.longitude - longitudeSpan);
			LatLngBounds newBounds = new LatLngBounds(sw, ne);
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(newBounds, scaledSize));
		} else {   // Top and bottom margins will be roughly equal
			LatLng ne = new LatLng(center.latitude + latitudeSpan, center.longitude + longitudeSpan);
			LatLng sw = new LatLng(center.latitude - latitudeSpan, center.longitude - longitudeSpan);
			LatLngBounds newBounds = new LatLngBounds(sw, ne);
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(newBounds, scaledSize));
		}
		
		// The box move centers on the box center; this call puts center back with the panel offset
		// applied.
		animateLocationToCenter(center, false, null);
	}

	/**
	 * Stops location updates and discards the client and location manager, so onResume rebuilds
	 * them. It also turns off the location layer, stops partner broadcasts and closes the
	 * keyboard.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Updates can be removed only from a connected client; a client that is still connecting
		// is just disconnected.
		if (locationClient != null) {
			if (locationClient.isConnected() || locationClient.isConnecting()) {
				if (locationClient.isConnected()) {
					locationClient.removeLocationUpdates(this);
				}
				locationClient.disconnect();
				locationClient = null;
				locationManager = null; // Used by locationIsOn to determine if GPS is turned on.
			}
		}
		// setMyLocationEnabled is turned off here and turned back on in onResume.
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		// Paired with the registration in onResume.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		hideKeyboard();
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Starts Play services' own recovery flow when one exists; otherwise it shows the error dialog
	 * for the code.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				// Prompt user to take action.
				connectionResult.startResolutionForResult(getSupportActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, display an error to the user.
			showErrorDialog(connectionResult.getErrorCode());
		}	
	}

	/**
	 * Shows Play services' dialog for errorCode, if one exists, using the same request code as the
	 * resolution flow.
	 */
	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getSupportActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
		if (errorDialog != null) {
			errorDialog.show();
		}
	}

	/**
	 * Ignores fixes after send is pressed. The first fix runs runOnFirstLaunch; later fixes follow
	 * the device in current-location mode, or refresh the open venue's distance text.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Trace.d(TAG, "Location changed " + location);
		if (!sendPressed) {
			currentLocation = location;
			// The list adapter receives every fix so its distance text stays current.
			venueListAdapter.updateLocation(currentLocation);

			if (initialLaunch) {
				runOnFirstLaunch(location);
			} else {
				// Is not initial launch.
				if (isCurrentLocation && !_isVenueDetailsShowing) {
					// Re-centers without zoom changes, so the user's zoom level is kept.
					GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
						@Override
						public void run() {
							centerPressed(true, false);
						}
					}, 300); // Shorter duration than initial launch, immediate call seems to not work.
				} else if(_isVenueDetailsShowing && currentVenue != null) {
					// Reupdate distance.
					updateVenueDetailsLayout(currentVenue);
				}
			}
		}
	}

	public FoursquareDetails getTimelineVenueDetails(final String venueID) {
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			@Override
			public void run() {
				timelineVenueDetails = foursquareManager.venue(venueID);
				GrandCentralDispatch.runOnUiThread(new Dispatchable() {
					@Override
					public void run() {
						showVenueDetails(timelineVenueDetails.getId());
						LatLng venueLatLng = timelineVenueDetails.getLatLng();
						drawMarkerWithCategoryIcon("", venueLatLng);
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(venueLatLng, 17));
					}
				});
			}
		});
		return null;
	}

	public void drawMarkerWithCategoryIcon(String iconURL, final LatLng venueLatLng) {
		if (target == null) {
			target = new com.squareup.picasso.Target() {

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) { }

				@Override
				public void onBitmapLoaded(final Bitmap bitmap, LoadedFrom loadedFrom) {
					Bitmap mapCenterMarkerBitmap = BitmapFactory.decodeResource(getSupportActivity().getResources(), R.drawable.location_square_marker);
					Bitmap resultBitmap = Bitmap.createBitmap(mapCenterMarkerBitmap.getWidth(), mapCenterMarkerBitmap.getHeight(), Bitmap.Config.ARGB_8888); // This line causes memory problems.
					Canvas canvas = new Canvas(resultBitmap);
					canvas.drawBitmap(mapCenterMarkerBitmap, 0, 0, null);
					Paint p = new Paint();
					p.setAlpha(255);
					canvas.drawBitmap(bitmap, (mapCenterMarkerBitmap.getWidth() - bitmap.getWidth())/2, (mapCenterMarkerBitmap.getHeight() - bitmap.getHeight())/2 - 5, p);
					map.addMarker(new MarkerOptions().position(venueLatLng).title(timelineVenueDetails.getName()).snippet(timelineVenueDetails.getFullAddress()).icon(BitmapDescriptorFactory.fromBitmap(resultBitmap)));
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					map.addMarker(new MarkerOptions().position(venueLatLng).title(timelineVenueDetails.getName()).snippet(timelineVenueDetails.getFullAddress()).icon(BitmapDescriptorFactory.defaultMarker()));
				}
			};
		}
	}

	/**
	 * Wires the send bar, listens to camera moves, opens the list, starts an address lookup and a
	 * nearby search, and zooms to 17 on the first fix. It centers again one second later.
	 */
	public void runOnFirstLaunch(Location firstLocation) {
		sendCurrentLocationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPressed();
			}
		});

		if (!openedFromTimeline) {
			// Listen for camera changes to update the pin and address.
			map.setOnCameraChangeListener(this);
	
			// First query for foursquare data.
			LatLng latLng = new LatLng(firstLocation.getLatitude(), firstLocation.getLongitude());
			
			// Opens the list before the results arrive, so the first marker fit uses the maximized
			// layout.
			showVenueList();
			
			// Cancels any pending lookup before scheduling a new one 250 ms later.
			purgeTimer(addressTimer);
			refreshAddressTimer();
			
			// Makes the first updateVenuesListView re-center on the device once the venues are
			// shown.
			cacheCenter = true;
			// An empty query lists nearby venues.
			getFoursquareSearchData(latLng, "");
			
			// Animate near to correct lat and long for synchronous look.
			map.moveCamera(CameraUpdateFactory.zoomTo(17));
			// Not animated, so the camera is close to the fix before the delayed centerPressed
			// below.
			animateLocationToCenter(latLng, false, null);
			
			// Animate too slow when map has just been created. Thus need a little buffer of wait time.
			GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
				@Override
				public void run() {
					// Runs one second later without animation; the first camera moves after
					// creating the map can lag.
					centerPressed(false);
				}
			}, 1000);
		}
		// Cleared after timeline mode too, so later location fixes never repeat this setup.
		initialLaunch = false;
		getSupportActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Runs on every supportInvalidateOptionsMenu call. It inflates a fresh search/send action
	 * view, rebinds the header fields, and sets which controls are visible from the current state
	 * flags.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.location_menu, menu);

		MenuItem send = menu.findItem(R.id.send_item);
		MenuItem directions = menu.findItem(R.id.direction);
		// The action view is new each time, so headerEditText, sendButton, title, refreshButton
		// and progressBar are replaced on every menu rebuild.
		send.setActionView(R.layout.location_search);
		RelativeLayout sendActionView = (RelativeLayout) send.getActionView();
		this.headerEditText = (EditText) sendActionView.findViewById(R.id.search);
		this.sendButton = (Button) sendActionView.findViewById(R.id.send_button);
		this.title = (TextView) sendActionView.findViewById(R.id.title);
		this.refreshButton = (Button) sendActionView.findViewById(R.id.refresh_button);
		
		// The title replaces the refresh button in timeline mode and once venue details have
		// loaded.
		if (openedFromTimeline || (_isVenueDetailsShowing && _isVenueDetailsUpdated)) {
			this.refreshButton.setVisibility(View.INVISIBLE);
			title.setVisibility(View.VISIBLE);
		} else {
			this.refreshButton.setVisibility(View.VISIBLE);
			title.setVisibility(View.INVISIBLE);
		}

		// The keyboard's search key runs the same path as "Show results on map", copying the live
		// results to the main screen.
		this.headerEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyboardSearchClicked();
					return true;
				}
				return false;
			}
		});

		// Focus starts and ends a search session: gaining focus opens the search view, and losing
		// it restores the text, removes the watcher and refreshes the address.
		headerEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Kept for updateVenuesListView and the loading indicators, which read focus state
				// from this flag.
				editTextHasFocus = hasFocus;
				if (hasFocus) { // Happens after keyboard is fully shown
					// Saved before the field is cleared, so it can be put back when focus is lost.
					savedEditTextString = headerEditText.getText().toString();
					
					if (openedFromTimeline == false) {
						// The watcher is attached only during a session in picking mode, so typing
						// in timeline mode never searches.
						headerEditText.addTextChangedListener(textChangeListener);
					}
					// With the watcher attached, this setText fires it with empty text, which
					// resets the adapter.
					headerEditText.setText(""); // No need to put in hint, it shows up immediately.
					showSearchView();
					currentSearchSectionName = "";
					currentSearchText = null;
				} else { // Happens immediately
					// Set before setText, because setText fires the still-attached watcher once;
					// the watcher then clears the flag instead of searching for the restored text.
					ignoreTextChange = true;
					headerEditText.setText(savedEditTextString); // Fairly safe as onFocusChange is called on button click.
					// Removed after the restore, so the next session adds it exactly once.
					headerEditText.removeTextChangedListener(textChangeListener);
					hideSearchView();
					
					// Refreshes the address for wherever the map was left.
					purgeTimer(addressTimer);
					refreshAddressTimer();
				}
			};
		});

		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPressed();
			}
		});

		// Refresh re-runs the current search mode at the present map center after an 800 ms
		// debounce, and looks up the address again.
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Query foursquare again in order to generate nearby places again.
				if (map != null) {
					// Each press cancels the previous timer, so rapid presses send one query.
					purgeTimer(foursquareMainScreenTimer);
					refreshFoursquareMainScreenTimer();
					
					purgeTimer(addressTimer);
					refreshAddressTimer();
				}
			}
		});

		// Shown while loading, in whichever of the states below applies.
		progressBar = (ProgressBar) sendActionView.findViewById(R.id.progressBar);
		
		// While loading, the search field and progress are shown; the refresh button is hidden
		// only during a focused search.
		if (_isRefreshingData) {
			send.setVisible(true);
			directions.setVisible(false);
			sendButton.setVisibility(View.GONE);
			
			if (openedFromTimeline) {
				refreshButton.setVisibility(View.GONE);
				headerEditText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				if (editTextHasFocus) {
					refreshButton.setVisibility(View.GONE);
				} else {
					refreshButton.setVisibility(View.VISIBLE);
				}
				headerEditText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else if (openedFromTimeline) {
			// Timeline mode never sends. Directions are offered for pins only, since a venue's
			// directions button is in its details panel.
			send.setVisible(false);
			if (isVenue) {
				directions.setVisible(false);
			} else {
				directions.setVisible(true);
			}
			progressBar.setVisibility(View.GONE);
		} else {
			// Picking mode with nothing chosen shows the search field and refresh button.
			if (canSend == false && openedFromTimeline == false) {
				send.setVisible(true);
				directions.setVisible(false);
				sendButton.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				headerEditText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (canSend == true) {
				// With a venue chosen, the search field is replaced by the send button.
				send.setVisible(true);
				directions.setVisible(false);
				sendButton.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				headerEditText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Up-navigation finishes the activity; the directions item opens directions to the place in
	 * mapData.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		switch (item.getItemId()) {
		case android.R.id.home:
			getSupportActivity().finish();
			retval = true;
			break;
		// Passing null makes loadGoogleMapsWithDirections read the title and center from mapData.
		case R.id.direction:
			loadGoogleMapsWithDirections(null);
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	/**
	 * Promotes the live search results to the main screen: it copies them into the main list,
	 * redraws the list and markers, closes the keyboard and re-centers if the search started in
	 * current-location mode. It needs a connected client.
	 */
	public void keyboardSearchClicked() {
		if (locationClient != null) { // Prevents errors on stress (i.e. clicking 'search' then quickly home).
			// Without a connected client nothing happens, so the results stay in the search view.
			if (locationClient.isConnected()) {
				savedEditTextString = headerEditText.getText().toString();
				searchUsingExplore = false;
				map.clear();
				detailsListInMainScreen.clear();
				// A copy is made, so the main list no longer shares storage with the search list.
				detailsListInMainScreen = new ArrayList<FoursquareDetails>(detailsListWhenEditTextFocus);
				venueListAdapter.setVenues(detailsListInMainScreen);
				// Called while the field still has focus, so it refills the search list from this
				// copy and places the markers.
				updateVenuesListView(detailsListInMainScreen);
				hideKeyboard();
				// Re-centers on the device now and again 1 s later, both without zoom changes.
				if (wasCenteredBeforeSearch == true) {
					centerPressed(true, false);
					GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
						@Override
						public void run() {
							centerPressed(false, false);
						}
					}, 1000);
				}	
			}
		}
	}

	public void loadGoogleMapsWithDirections(FoursquareDetails details) {
		String urlStart = "http://maps.google.com/maps?f=d&daddr=";
		String url;

		double lat;
		double lon;
		// With a venue, its own name and coordinates are used.
		if (details != null) {
			locationName = details.getName();
			lat = details.getLatitude();
			lon = details.getLongitude();
		} else {
			// Without a venue, mapData must hold a "center" object.
			JSONObject center = mapData.optJSONObject("center");
			locationName = mapData.optString("title");
			lat = center.optDouble("latitude");
			lon = center.optDouble("longitude");
		}
		// If the name cannot be encoded, only the coordinates are sent.
		try {
			url = urlStart + 
					URLEncoder.encode(locationName, "UTF-8") + 
					"@" + 
					lat + 
					"," + 
					lon;
		} catch (UnsupportedEncodingException e) {
			//this should never happen
			url = urlStart + "@" + lat + "," + lon;
			e.printStackTrace();
		}
		Trace.d(TAG, url);
		// ACTION_VIEW lets whichever installed app handles the URL show the directions.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * First press: locks the map and list, stops every timer, builds the result if needed, shows a
	 * progress dialog and asks for the first snapshot 500 ms later. After the snapshots are done,
	 * a press returns the result at once.
	 */
	public void sendPressed() {
		// Marker taps and row taps are turned off, so the chosen place cannot change during the
		// snapshots.
		map.setOnMarkerClickListener(null);
		venueListView.setOnItemClickListener(null); // No more venue selection once sending has started.
		
		// From here on, onLocationChanged and onCameraChange ignore input.
		sendPressed = true;
		sendCentered = isCurrentLocation;
	
		// Stops pending address and search timers, so none of them changes the map or the result
		// during the snapshots.
		purgeTimer(addressTimer);
		purgeTimer(foursquareMainScreenTimer);
		purgeTimer(foursquareEditTextFocusTimer);
		
		// mSnapshot is set by the second snapshot callback, so a non-null value means the result
		// is ready.
		if (mSnapshot == null) {
			if (isVenue == false) {
				hideAllMarkers();
			}
			
			// A venue already has its intent from updateVenueDetailsLayout; otherwise the visible
			// center and the geocoded short address are sent.
			if (finalIntent == null) {
				updateIntentData(getCenter(), user.name, geocoderShortenedAddress, null);
			}
			
			// Dismissed by a snapshot callback.
			sendingDialog = ProgressDialog.show(getSupportActivity(),
					getSupportActivity().getString(R.string.location_sending_location_title),
					getSupportActivity().getString(R.string.location_sending_location_message));
			// The 500 ms wait gives the map time to redraw without the hidden markers before the
			// capture.
			GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
				@Override
				public void run() {
					map.snapshot(snapshotForImageViewCallback);
				}
			}, 500);
		} else {
			// A repeat press after capture returns the existing result and closes.
			getSupportActivity().setResult(Activity.RESULT_OK, finalIntent);
			getSupportActivity().finish();
		}
	}

	/**
	 * Builds finalIntent with a "mapData" JSON string: the point under both "location" and
	 * "center", the visible span, the mode, a title, a subtitle and, for a venue, a "venue"
	 * object. onResume reads these same keys in timeline mode.
	 */
	public void updateIntentData(LatLng ll, String name, String address, FoursquareDetails details) {
		try {
			finalIntent = new Intent();
			mapDataObject = new JSONObject();

			JSONObject latLongObject = new JSONObject();
			// The same object is stored under both keys, so a reader can use either one.
			latLongObject.put("latitude", ll.latitude);
			latLongObject.put("longitude", ll.longitude);
			mapDataObject.put("location", latLongObject);
			// Example: a visible region from 39.99 to 40.01 latitude gives a latitudeDelta of
			// 0.02.
			mapDataObject.put("center", latLongObject);

			// The span is taken from what is on screen now, so this must run while the map shows
			// the intended view.
			VisibleRegion vr = map.getProjection().getVisibleRegion();
			double left = vr.latLngBounds.southwest.longitude;
			double top = vr.latLngBounds.northeast.latitude;
			double right = vr.latLngBounds.northeast.longitude;
			double bottom = vr.latLngBounds.southwest.latitude;

			JSONObject spanObject = new JSONObject();
			// Math.abs keeps both deltas positive whichever corner is larger.
			spanObject.put("latitudeDelta", Math.abs(top-bottom));
			spanObject.put("longitudeDelta", Math.abs(left-right));
			mapDataObject.put("span", spanObject);

			// Title rule: the user's name in current-location mode, otherwise the venue name,
			// otherwise the fixed pin label.
			mapDataObject.put("isCurrentLocation", isCurrentLocation);
			if(isCurrentLocation) {
				mapDataObject.put("title", User.getInstance(getSupportActivity()).name);
			} else if(details != null) {
				mapDataObject.put("title", details.getName());
			} else {
				mapDataObject.put("title", "Pin Location");
			}

			// A venue uses its own address as the subtitle; otherwise the address parameter is
			// used, which may be null before any geocode result arrives.
			if(details != null) {
				mapDataObject.put("isVenue", true);
				mapDataObject.put("subtitle", details.getAddress());
				JSONObject venueObject = new JSONObject();
				venueObject.put("name", details.getName());
				venueObject.put("id", details.getId());
				venueObject.put("categoryID", details.getCategoryID());
				venueObject.put("categoryName", details.getCategoriesName());
				venueObject.put("address", details.getAddress());
				mapDataObject.put("venue", venueObject);
			} else {
				mapDataObject.put("subtitle", address);
			}

			// On a JSONException, finalIntent stays as the new empty intent, with no "mapData"
			// extra.
			finalIntent.putExtra("mapData", mapDataObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * In picking mode, tapping a venue marker only opens its info window, and returning true stops
	 * the camera from moving. Partner-marker taps and timeline taps keep the map's default
	 * behavior.
	 */
	@Override
	public boolean onMarkerClick(Marker m) {
		if (!openedFromTimeline && !m.equals(mPartnerMarker)) {
			m.showInfoWindow();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decides after each camera move whether the map still shows the current location or a
	 * user-placed pin, updates the send bar to match, and schedules a debounced address lookup.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// During the adjustMapPins animation and after send, camera moves change nothing, and any
		// pending ignoreRequest is dropped.
		if(_isAnimating == false && sendPressed == false) {	
			// Skips one move requested by toggleVenueList and clears the flag for the next move.
			if(ignoreRequest == false) {
				currentStreetAddressTextView.setText(R.string.location_loading_location);
				// A move caused by centerPressed or showAllMarkers keeps current-location mode and
				// hides the pin. The flag is consumed here.
				if (myLocationButtonPressed) { // Set isCurrentLocation pin.
					currentLocationPin.setVisibility(View.INVISIBLE);
					sendCurrentLocationTextView.setText(R.string.location_send_current_location);
					isCurrentLocation = true;
					myLocationButtonPressed = false;
				} else if(initialLaunch) {
					currentLocationPin.setVisibility(View.INVISIBLE);
					sendCurrentLocationTextView.setText(R.string.location_send_current_location);
					isCurrentLocation = true;
					myLocationButtonPressed = false;
					initialLaunch = false;
				} else {	// Animate pin.
					// Any other move is a user pan: the center pin appears and sending switches to
					// pin mode.
					currentLocationPin.setVisibility(View.VISIBLE);
					sendCurrentLocationTextView.setText(R.string.location_send_pin_location);
					isCurrentLocation = false;
				}
				
				// Debounce: only the last move within 250 ms triggers a geocode.
				purgeTimer(addressTimer);
				refreshAddressTimer();
			} else {
				// Clears the one-shot skip so the next move is handled normally.
				ignoreRequest = false;
			}
		} else {
			ignoreRequest = false;
		}
	}
	
	/**
	 * Cancels a timer and drops its pending tasks. A cancelled Timer cannot schedule again, so the
	 * refresh methods always create a new one.
	 */
	public void purgeTimer(Timer timer) {
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}
	
	final public void refreshFoursquareMainScreenTimer() {
		final LatLng mapLatLng = getCenter(); // Doing this here is actually IMPORTANT to prevent inconsistency.
		foursquareMainScreenTimer = new Timer();
		foursquareMainScreenTimer.schedule(new TimerTask() {
			public void run() {
				// No section means a text search, with the null query sent as empty; otherwise it
				// explores that section.
				if (currentSearchSectionName == null) {
					getFoursquareSearchData(mapLatLng, currentSearchText);
				} else {
					getFoursquareExploreData(mapLatLng, currentSearchSectionName);
				}
				
			}
		}, 800);
	}
	
	/**
	 * After 250 ms, shows the loading text and reverse-geocodes the center captured now. It
	 * displays the part of the first result before the first comma, for example "A, B, C" becomes
	 * "A".
	 */
	final public void refreshAddressTimer() {
		final LatLng mapLatLng = getCenter(); // Doing this here is actually IMPORTANT to prevent inconsistency.
		
		// The previous timer must already be purged by the caller; this field only keeps the
		// newest one.
		addressTimer = new Timer();
		addressTimer.schedule(new TimerTask() {
			public void run() {
				// The timer runs on its own thread, so the loading text is posted to the UI
				// thread.
				GrandCentralDispatch.runOnUiThread(new Dispatchable() {
					@Override
					public void run() {
						currentStreetAddressTextView.setText(R.string.location_loading_location);
					}
				});
				
				GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
					@Override
					public void run() {
						// Blocking lookup on a background thread; its data is parsed as JSON
						// holding a "results" array.
						JulietResponse jr = romeo.getGeolocationResponse(mapLatLng.latitude, mapLatLng.longitude);
						
						if (jr.didSucceed()) {
							Object data = jr.getData();
							if (data != null) {
								try {
									JSONObject object = new JSONObject(data.toString());
									JSONArray results = object.getJSONArray("results");
									// An empty results array leaves the previous address in place.
									if (results.length() != 0) {
										JSONObject firstObject = results.getJSONObject(0);
										final String address = firstObject.optString("formatted_address", "");
										String shortenedAddress = address;
										// An address without a comma is used whole.
										if (address.contains(",")) {
											shortenedAddress = address.substring(0, address.indexOf(","));
										}
										final String shortAddress = shortenedAddress;
										
										GrandCentralDispatch.runOnUiThread(new Dispatchable() {
											@Override
											public void run() {
												// Both fields are set on the UI thread; sendPressed
												// and updateIntentData read them there.
												venueFullAddress = address;
												geocoderShortenedAddress = shortAddress;
												currentStreetAddressTextView.setText(shortAddress);
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}	
						} else {
							// This error is benign. If the user stops scrolling momentarily, this call is made. Then the user scrolls and then stops, it will error.
						}
					}
				});
			}
		}, 250);
	}

	/**
	 * Keyboard hook from the base fragment: it hides the progress bar and refresh button while
	 * typing and pins the bar to the right edge.
	 */
	@Override
	public void onKeyboardOpen() {
		super.onKeyboardOpen();
		progressBar.setVisibility(View.GONE); // Disappears on keyboard open.
		((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		refreshButton.setVisibility(View.GONE);
	}

	/**
	 * When the keyboard closes, clearing focus ends the search session through the focus listener,
	 * and the refresh button comes back.
	 */
	@Override
	public void onKeyboardClose() {
		super.onKeyboardClose();
		headerEditText.clearFocus(); // This sets editTextHasFocus to false.

		// DO NOT call this from onFocusChange.
		progressBar.setVisibility(View.GONE);
		refreshButton.setVisibility(View.VISIBLE);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// headerEditText exists only after the menu is created, so this may be called before then
		// without effect.
		if (imm != null && headerEditText != null) {
			imm.hideSoftInputFromWindow(headerEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Orders venues by distance from currentLocation, nearest first.
	 */
	public class VenueComparator implements Comparator<FoursquareDetails> {

		@Override
		public int compare(FoursquareDetails obj1, FoursquareDetails obj2) {
			if (currentLocation == null) return 0; // Nothing will change.
			double distance1 = JulietUtilities.getDistanceInMiles(obj1.getLatitude(), obj1.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
			double distance2 = JulietUtilities.getDistanceInMiles(obj2.getLatitude(), obj2.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
			// Differences are scaled by a million before the int cast. Example: 0.5 and 0.25 miles
			// give 250000, so obj2 sorts first. Gaps under a millionth of a mile become 0, and
			// very large gaps saturate at the int limits.
			return (int) (1000000 * (distance1 - distance2));
		}
	}

	/**
	 * Opens the venue behind the tapped info window. Markers not in markerList, such as the
	 * partner or screenshot marker, are ignored.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// The marker index equals the venue's index in the adapter, because both come from the
		// same list.
		int position = markerList.indexOf(marker);
		if (position == -1) {
			return;
		}
		// Fills the panel at once from the list data, then fetches the full details.
		FoursquareDetails details = (FoursquareDetails) venueListAdapter.getVenues().get(position);
		updateVenueDetailsLayout(details);
		showVenueDetails(details.getId());
		hideAllMarkersBut(position);
	}

	/**
	 * Fills every field of the details panel from details and wires the action rows. It then marks
	 * a venue as chosen, rebuilds the result intent for it and refreshes the menu. A null argument
	 * does nothing.
	 */
	public void updateVenueDetailsLayout(final FoursquareDetails details) {
		if(details != null) {
			currentVenue = details;

			// Kept in a field because minimizeVenueDetails needs this header's height.
			venueDetailsHeaderLeft = (RelativeLayout) venueDetailsLayout.findViewById(R.id.venueDetailsHeaderLeft);
			venueDetailsHeaderLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(venuePhotoPagerAdapter.getCount() > 0) {
						toggleVenuePhotos();
					}
				}
			});

			TextView venueName = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsName);
			TextView venueAddress = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsAddress);
			TextView venueRating = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsRating);
			TextView venueCategory = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsCategory);
			TextView venuePrice = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsPrice);
			TextView venueHours = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsHours);

			RelativeLayout directionsButtonLayout = (RelativeLayout) venueDetailsLayout.findViewById(R.id.venueDetailsHeaderRight);
			TextView venueDirectionsText = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsDirectionsText);			
			final TextView venuePhoneNumber = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsPhoneNumber);
			RelativeLayout venuePhoneLayout = (RelativeLayout) venueDetailsLayout.findViewById(R.id.venueDetailsPhoneLayout);
			TextView venueWebsite = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsWebsite);
			LinearLayout venueWebsiteLayout = (LinearLayout) venueDetailsLayout.findViewById(R.id.venueDetailsWebsiteLayout);
			TextView venueMenu = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsMenuArrow);
			RelativeLayout venueMenuLayout = (RelativeLayout) venueDetailsLayout.findViewById(R.id.venueDetailsMenuLayout);
			TextView venueTipsCount = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsTips);
			TextView venueTipsArrow = (TextView) venueDetailsLayout.findViewById(R.id.venueDetailsTipsArrow);
			RelativeLayout venueTipsLayout = (RelativeLayout) venueDetailsLayout.findViewById(R.id.venueDetailsTipsLayout);

			// foursquare logo listener
			ImageView foursquareText = (ImageView) venueDetailsLayout.findViewById(R.id.foursquareText);
			// Opens the venue's canonical page in WebActivity.
			foursquareText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getSupportActivity(), WebActivity.class);
					intent.putExtra("intent.extra.URL", details.getCanonicalUrl());
					intent.putExtra("intent.extra.TITLE", getSupportActivity().getResources().getString(R.string.location_foursquare_venue_details));
					startActivityForResult(intent, -1);
				}
			});

			venueName.setText(details.getName());
			// Stored so that it is available when the result intent is built.
			venueFullAddress = details.getFullAddress();
			venueAddress.setText(details.getFullAddress());
			// Each call replaces the listener, so directions always target the latest venue.
			directionsButtonLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadGoogleMapsWithDirections(details);
				}
			});

			venueRating.setBackgroundResource(R.drawable.location_rating_square);
			// Rating (null if no rating).
			if (details.hasRating()) {
				// The "#.0" pattern drops a leading zero: 8.76 shows as "8.8" and 0.5 as ".5".
				DecimalFormat df = new DecimalFormat("#.0");
				venueRating.setText(df.format(details.getRating()));
				venueRating.setVisibility(View.VISIBLE);
			} else {
				venueRating.setText("");
				venueRating.setVisibility(View.GONE);
			}

			venueCategory.setText(details.getCategoriesName());

			// Price shown as dollar signs, the ones above the price level greyed out.
			if (details.hasPrice()) {
				// Four dollar signs, with those past the price level greyed out. Example: price 2
				// shows "$$" normally and greys the last two.
				SpannableString sb = new SpannableString("$$$$");
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(220, 220, 220));
				// getPrice must lie between 0 and 4, or setSpan rejects the range.
				sb.setSpan(fcs, details.getPrice(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				venuePrice.setText(sb);
				venuePrice.setVisibility(View.VISIBLE);
			} else {
				venuePrice.setText("");
				venuePrice.setVisibility(View.GONE);
			}

			// A null hours status hides the row.
			if (details.getHoursStatus() != null) {
				venueHours.setText(details.getHoursStatus());
				venueHours.setVisibility(View.VISIBLE);
			} else {
				venueHours.setText("");
				venueHours.setVisibility(View.GONE);
			}

			String distanceText;
			// Metric distances over 1000 m show in km with one decimal, for example 1534 m shows
			// as "1.5 km"; otherwise whole metres, such as "800 m". Miles use two decimals, for
			// example "0.35 mi". Without a fix, the plain directions label is shown.
			if (currentLocation != null) {
				if (!JulietUtilities.isMetric()) {
					distanceText = String.format(Locale.getDefault(), "%1$.2f mi", JulietUtilities.getDistanceInMiles(currentLocation.getLatitude(), currentLocation.getLongitude(), details.getLatitude(), details.getLongitude()));
				} else {
					double distance = JulietUtilities.getDistanceInMetres(currentLocation.getLatitude(), currentLocation.getLongitude(), details.getLatitude(), details.getLongitude());
					if (distance > 1000) {
						distanceText = String.format(Locale.getDefault(), "%1$.1f km", distance / 1000);
					} else {
						distanceText = String.format(Locale.getDefault(), "%1$.0f m", distance);
					}
				}
			} else {
				distanceText = getSupportActivity().getResources().getString(R.string.location_foursquare_directions);
			}
			venueDirectionsText.setText(distanceText);

			// Phone number listener.
			if (details.getPhoneNumber()!= null) {
				// Rows with data are blue and tappable; rows without show "not applicable" in gray
				// and have their listener removed.
				venuePhoneNumber.setTextColor(getSupportActivity().getResources().getColor(R.color.baby_blue));
				venuePhoneNumber.setText(details.getPhoneNumber());
				venuePhoneLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent call = new Intent(Intent.ACTION_DIAL);
						// Dials the number as displayed, through ACTION_DIAL, which opens the
						// dialer and does not call by itself.
						call.setData(Uri.parse("tel:" + venuePhoneNumber.getText()));
						startActivity(call);
					}
				});
			} else {
				venuePhoneNumber.setTextColor(getSupportActivity().getResources().getColor(R.color.gray));
				venuePhoneNumber.setText(R.string.not_applicable);
				venuePhoneLayout.setOnClickListener(null);
			}

			// Website listener.
			if (details.getWebsiteURL() != null) {
				// Opens the website in an external browser via ACTION_VIEW.
				venueWebsite.setTextColor(getSupportActivity().getResources().getColor(R.color.baby_blue));
				venueWebsite.setText(details.getWebsiteURL());
				venueWebsiteLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Uri uri = Uri.parse(details.getWebsiteURL());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
			} else {
				venueWebsite.setTextColor(getSupportActivity().getResources().getColor(R.color.gray));
				venueWebsite.setText(R.string.not_applicable);
				venueWebsiteLayout.setOnClickListener(null);
			}

			// Menu listener.
			if (details.getMenuURL() != null) {
				// The menu opens inside WebActivity.
				venueMenu.setTextColor(getSupportActivity().getResources().getColor(R.color.baby_blue));
				venueMenu.setText(R.string.arrow);
				venueMenuLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getSupportActivity(), WebActivity.class);
						intent.putExtra("intent.extra.URL", details.getMenuURL());
						intent.putExtra("intent.extra.TITLE", getSupportActivity().getResources().getString(R.string.location_foursquare_menu_title));
						startActivityForResult(intent, -1);
					}
				});
			} else {
				venueMenu.setTextColor(getSupportActivity().getResources().getColor(R.color.gray));
				venueMenu.setText(R.string.not_applicable);
				venueMenuLayout.setOnClickListener(null);
			}

			// Tip listener.
			int tipCount = details.getTipCount();
			// The tips row opens FoursquareTipsActivity with the venue ID only when tips exist.
			if (tipCount > 0) {
				venueTipsCount.setText(getSupportActivity().getResources().getString (R.string.location_foursquare_tips_left, tipCount));
				venueTipsArrow.setTextColor(getSupportActivity().getResources().getColor(R.color.baby_blue));
				venueTipsArrow.setText(R.string.arrow);
				venueTipsLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getSupportActivity(), FoursquareTipsActivity.class);
						intent.putExtra("id", details.getId());
						startActivityForResult(intent, -1);
					}
				});
			} else {
				venueTipsCount.setText(R.string.location_foursquare_tips_left_none);
				venueTipsArrow.setTextColor(getSupportActivity().getResources().getColor(R.color.gray));
				venueTipsArrow.setText(R.string.not_applicable);
				venueTipsLayout.setOnClickListener(null);
			}

			ArrayList<String> photoUrls = details.getPhotoUrls();
			// Setting the adapter again rebuilds all pages for the new photo list.
			venuePhotoPagerAdapter.setPhotos(photoUrls);
			venuePhotoPager.setAdapter(venuePhotoPagerAdapter);
			
			// Timeline mode opens the photos at once when there are any.
			if (photoUrls.size() > 0) {
				venuePhotoToggle.setVisibility(View.VISIBLE); // Hide photos if there are none.
				if (openedFromTimeline) {
					showVenuePhotos();
				}
			} else {
				venuePhotoToggle.setVisibility(View.INVISIBLE);	// INVISIBLE instead of GONE to keep venueCenter with the other toggle buttons.
			}
			
			// Refreshes the page count for the indicator.
			venuePhotoPagerAdapter.notifyDataSetChanged();

			// Choosing a venue leaves current-location mode and enables sending.
			isCurrentLocation = false;
			canSend = true;
			isVenue = true;
			
			// The result now describes this venue, with its full address as the address argument.
			updateIntentData(details.getLatLng(), user.name, venueFullAddress, details);
			
			getSupportActivity().supportInvalidateOptionsMenu();	// Display send/direction buttons.
		}
	}

	public float getDistanceInMetres(double lat1, double lon1, double lat2, double lon2) {
		Location locationA = new Location("old");
		Location locationB = new Location("new");
		locationA.setLatitude(lat1);
		locationA.setLongitude(lon1);
		locationB.setLatitude(lat2);
		locationB.setLongitude(lon2);
		float distanceInMetres = locationA.distanceTo(locationB);
		return distanceInMetres;
	}

	/**
	 * With venue details open in picking mode, back restores the markers and the list and forgets
	 * the chosen venue. In every other case it finishes the activity.
	 */
	public void onBackPressed() {
		// Clearing finalIntent makes the next send rebuild the result from the map center.
		if (_isVenueDetailsShowing && !openedFromTimeline) {
			showAllMarkers();
			canSend = false;
			isVenue = false;
			finalIntent = null;
			showVenueList();
			getSupportActivity().supportInvalidateOptionsMenu();
		} else {
			getSupportActivity().finish();
		}
	}

	/**
	 * Supplies the venue info window contents: rating, name and category for markers in the
	 * main-screen list.
	 */
	class FoursquareInfoWindowAdapter implements InfoWindowAdapter {
		private final View infoWindow;

		public FoursquareInfoWindowAdapter() {
			// One view is inflated once and refilled for each marker.
			infoWindow = getLayoutInflater().inflate(R.layout.foursquare_info_window);
		}

		/**
		 * Returning null for markers outside the main list, such as the partner or screenshot
		 * marker, makes the map draw default contents with title and snippet.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			render(marker, infoWindow);
			int position = markerList.indexOf(marker);
			// Null for markers outside the venue list, so the default contents are drawn.
			return (position != -1 && position < detailsListInMainScreen.size()) ? infoWindow : null;
		}

		/**
		 * Returning null keeps the default window frame, with getInfoContents supplying what goes
		 * inside.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			// Can be null, should not try to handle drawing the infoWindow.
			return null;
		}

		/**
		 * Fills the view only for indexes inside both markerList and detailsListInMainScreen;
		 * other markers leave the view unchanged.
		 */
		private void render(Marker marker, View view) {
			TextView ratingTextView = (TextView) view.findViewById(R.id.foursquare_info_window_rating_square);
			TextView nameTextView = (TextView) view.findViewById(R.id.foursquare_info_window_venue_name);
			TextView categoryTextView = (TextView) view.findViewById(R.id.foursquare_info_window_venue_category);
			ImageView infoButton = (ImageView) view.findViewById(R.id.fousquare_info_window_info_button);

			int position = markerList.indexOf(marker);
			if (position != -1 && position < detailsListInMainScreen.size()) {
				FoursquareDetails fsd = detailsListInMainScreen.get(position);
				ratingTextView.setBackgroundResource(R.drawable.location_rating_square);

				if (fsd.hasRating()) {
					// The "0.0" pattern keeps the leading zero, for example 0.5 shows as "0.5".
					DecimalFormat df = new DecimalFormat("0.0");
					ratingTextView.setText(df.format(fsd.getRating()));
					ratingTextView.setVisibility(View.VISIBLE);
				} else {
					ratingTextView.setText("");
					ratingTextView.setVisibility(View.GONE);
				}
				infoButton.setImageResource(R.drawable.location_info);
				nameTextView.setText(fsd.getName());
				categoryTextView.setText(fsd.getCategoriesName());
			}
		}
	}

	public void hideAllMarkers() {
		for (int i = 0; i < markerList.size(); i++) {
			markerList.get(i).setVisible(false);
		}
	}
	
	/**
	 * Brings back every venue marker and returns the camera to the place and mode saved by
	 * hideAllMarkersBut.
	 */
	public void showAllMarkers() {
		for (int i = 0; i < markerList.size(); i++) {
			markerList.get(i).setVisible(true);
		}
		// Restores the current-location label and sets the flag, so the return move does not
		// switch to pin mode.
		if (centeredBeforeVenueDetails == true) {
			sendCurrentLocationTextView.setText(R.string.location_send_current_location);
			myLocationButtonPressed = true; // Do not animate pin.
		}
		// latLngBeforeVenueDetails must have been set by hideAllMarkersBut before this runs.
		animateLocationToCenter(latLngBeforeVenueDetails, true, null);
		mapFragmentLayout.setVisibility(View.VISIBLE); // Draw map after markers are shown again.
	}

	/**
	 * Closes every venue info window; the partner marker is not in the list and is left alone.
	 */
	public void hideAllMarkerInfoWindows() {
		for (int i = 0; i < markerList.size(); i++) {
			markerList.get(i).hideInfoWindow();
		}
	}

	/**
	 * Saves the current view, hides every venue marker except the one at position, moves there and
	 * hides the map layer. position must be a valid index into markerList.
	 */
	public void hideAllMarkersBut(int position) {
		latLngBeforeVenueDetails = getCenter();
		centeredBeforeVenueDetails = isCurrentLocation;

		// Markers are only hidden, not removed, so showAllMarkers can bring them back.
		for (int i = 0; i < markerList.size(); i++) {
			if (i != position) markerList.get(i).setVisible(false);
		}
		// Moves with the panel offset, so the venue lands above the details panel.
		animateLocationToCenter(markerList.get(position).getPosition(), true, null);
		mapFragmentLayout.setVisibility(View.GONE); // Don't draw map when markers are hidden.
	}

	/**
	 * Default centering zooms as needed.
	 */
	public boolean centerPressed(boolean animate) {
		return centerPressed(animate, true);
	}

	// Returns true if it was able to zoom. False if not.
	public boolean centerPressed(boolean animate, boolean shouldZoom) {
		// Flies to the client's last known location. With shouldZoom it first clamps zoom above 20
		// down to 20 and raises zoom below 11 to 15, for example 8 becomes 15 and 17 stays. Every
		// path sets myLocationButtonPressed, so the next camera change keeps current-location
		// mode.
		Location currentLocation = null;
		// Uses the client's last fix, not the currentLocation field.
		if (locationClient != null) {
			currentLocation = locationClient.getLastLocation();
		} else {
			myLocationButtonPressed = true;
			return false;
		}
		if (map != null) {
			if (currentLocation != null) {
				float zoomLevel = map.getCameraPosition().zoom;
				myLocationButtonPressed = true; // Done to prevent infinite loop.
				// If the animation is cancelled, for example by a user pan, pin mode takes over;
				// when it finishes, the next camera change still counts as current location.
				CancelableCallback myLocationClickCallback = new CancelableCallback() {
					@Override
					public void onCancel() {
						myLocationButtonPressed = false;
						isCurrentLocation = false;
					}
					@Override
					public void onFinish() {
						myLocationButtonPressed = true;
					}
				};
				
				// The clamps use moveCamera, so they apply before the centering animation starts.
				if (shouldZoom) {
					if (zoomLevel > 20) {
						map.moveCamera(CameraUpdateFactory.zoomTo(20));
					} else if (zoomLevel < 11){
						map.moveCamera(CameraUpdateFactory.zoomTo(15));
					}
				}

				LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				
				// Applies the panel offset when a panel is maximized.
				animateLocationToCenter(currentLatLng, animate, myLocationClickCallback);
				sendCurrentLocationTextView.setText(R.string.location_send_current_location);
				// Set at once rather than waiting for the animation, so searches started meanwhile
				// count as centered.
				isCurrentLocation = true;
				myLocationButtonPressed = true;
				
				return true;
			} else {
				myLocationButtonPressed = true;
				return false;
			}
		} else {
			myLocationButtonPressed = true;
			return false;
		}
	}

	/**
	 * Centers latLng on the visible map. When a panel is maximized, the camera target is moved so
	 * latLng sits 3/10 of the screen height, minus half the list top, above the middle.
	 */
	public void animateLocationToCenter(LatLng latLng, boolean animate, CancelableCallback cancelableCallback) {
		// Needs a measured mainViewHeight; while it is 0, a maximized panel makes this call do
		// nothing.
		if ((_isVenueDetailsShowing && _isVenueDetailsMaximized) || (_isVenueListShowing && _isVenueListMaximized)) {
			int height = mainViewHeight;
			if (height != 0) {
				int offset = venueListView.getTop();
				// Before the list is laid out, a 100 dp header height is assumed.
				if (offset == 0) offset = (int) (100 * getSupportActivity().getResources().getDisplayMetrics().density); // Approximated height of listview header.
				// Example: height 1000 and list top 120 give 300 − 60 = 240 px.
				float adjustment = (float) height * 3/10 - offset/2;
				
				// Projects the current target, shifts it down by the adjustment and converts back.
				// The difference is the latitude and longitude of that screen offset at the
				// current zoom.
				LatLng center = map.getCameraPosition().target;
				Point centerPoint = map.getProjection().toScreenLocation(center);
				Point newPoint = new Point(centerPoint.x, (int) (centerPoint.y + adjustment));
				LatLng newLatLng = map.getProjection().fromScreenLocation(newPoint);
				// Adding the offset to latLng moves the camera south of it, so latLng appears the
				// adjustment above the screen middle.
				LatLng adjustedLatLng = new LatLng(latLng.latitude + newLatLng.latitude - center.latitude, latLng.longitude + newLatLng.longitude - center.longitude);
				
				if (animate) {
					map.animateCamera(CameraUpdateFactory.newLatLng(adjustedLatLng), cancelableCallback);
				} else {
					map.moveCamera(CameraUpdateFactory.newLatLng(adjustedLatLng));
				}
			}
		} else {
			// Without a maximized panel, latLng simply becomes the camera target.
			if (animate) {
				map.animateCamera(CameraUpdateFactory.newLatLng(latLng), cancelableCallback);
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		}
	}

	/**
	 * First capture: it copies the map into an RGB_565 bitmap, stamps the center pin for
	 * non-venues and shows the copy in mapScreenshotImageView. It then adds a labelled marker at
	 * the sent point, drops the custom info window, centers the marker and asks for the second
	 * capture 500 ms later.
	 */
	public SnapshotReadyCallback snapshotForImageViewCallback = new SnapshotReadyCallback() {
		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			int attempts = 0;
			Bitmap resultBitmap = null;
			Canvas canvas = null;
			boolean successfullySent = false;
			// Up to three tries, halving the size after each OutOfMemoryError. Example: 1080×1920
			// fails, then 540×960 is tried, then 270×480.
			while (successfullySent == false && attempts < 3) {
				// This line causes memory problems.
				try {
					// RGB_565 uses half the memory of ARGB_8888 for an opaque map image.
					resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
					canvas = new Canvas(resultBitmap);
					canvas.drawBitmap(bitmap, 0, 0, null);
					successfullySent = true;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// Try scaling down bitmap.
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false);
				} 
				// Counts every try, so the loop ends after three.
				attempts++;
			}

			// After three failures, a toast is shown; resultBitmap stays null, but the marker and
			// second snapshot steps still run.
			if (attempts == 3 && successfullySent == false) {
				Toast.makeText(getSupportActivity(), "Unable to send location. Please try again.", Toast.LENGTH_LONG).show();
			}

			// For a pin or current location, the marker bitmap is drawn in the middle of the copy,
			// at the sent map center.
			if (isVenue == false && canvas != null) {
				Bitmap mapCenterMarkerBitmap = BitmapFactory.decodeResource(getSupportActivity().getResources(), R.drawable.location_map_marker);
				Paint p = new Paint();
				p.setAlpha(255);
				canvas.drawBitmap(mapCenterMarkerBitmap, ((resultBitmap.getWidth() - mapCenterMarkerBitmap.getWidth())/2), 
						(resultBitmap.getHeight() - mapCenterMarkerBitmap.getHeight())/2, p);
			}

			mapScreenshotImageView.setImageBitmap(resultBitmap);
			mapScreenshotImageView.setVisibility(View.VISIBLE);
			hideAllMarkers();
			try {
				// Reads the point and labels stored by updateIntentData; sendPressed guarantees
				// that data exists.
				JSONObject location = mapDataObject.optJSONObject("location");
				double latitude = location.optDouble("latitude");
				double longitude = location.optDouble("longitude");
				String title;
				String snippet;
				// A venue uses its name and address; otherwise the subtitle with the user's name
				// or the pin label, following sendCentered.
				if (isVenue) {
					JSONObject venue = mapDataObject.getJSONObject("venue");
					title = venue.optString("name");
					snippet = venue.optString("address");
				} else {
					snippet = mapDataObject.optString("subtitle");
					if (sendCentered) {
						title = user.name;
					} else {
						title = getSupportActivity().getString(R.string.location_pin_location);
					}
				}
				// This marker is not in markerList, so info-window clicks on it are ignored.
				Marker screenshotMarker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_marker)));
				// There is NO current use of the infoWindow for this screenshot, but needs to be removed in order for the
				// screenshot command to actually take a screenshot.
				map.setInfoWindowAdapter(null);
				
				// Disable myLocation button.
				map.setMyLocationEnabled(false);
				// Moved without animation, so the second capture shows the marker centered.
				map.moveCamera(CameraUpdateFactory.newLatLng(screenshotMarker.getPosition()));
				screenshotMarker.showInfoWindow();
				// The 500 ms wait lets the info window render before the capture.
				GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
					@Override
					public void run() {
						map.snapshot(snapshotForTimelineCallback);
					}
				}, 500);
			} catch (JSONException e) {
				e.printStackTrace();
				if (sendingDialog != null) sendingDialog.dismiss();
			}
		}
	};

	/**
	 * Second capture: it keeps the bitmap, writes it as a PNG with a random name in the app's
	 * files directory, attaches the file Uri to finalIntent and returns the result.
	 */
	public SnapshotReadyCallback snapshotForTimelineCallback = new SnapshotReadyCallback() {
		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			// A non-null mSnapshot makes later send presses return at once.
			mSnapshot = bitmap;

			File displayedImageDirectory = getSupportActivity().getFilesDir();
			// A random UUID name means each send writes a new file.
			String fileName = UUID.randomUUID().toString();
			snapshotSquiggleFile = new File(displayedImageDirectory.getAbsolutePath() + File.separator
					+ fileName + ".png");

			try {
				FileOutputStream out = new FileOutputStream(snapshotSquiggleFile);
				// PNG is lossless, so the quality value 100 has no effect.
				mSnapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Set even if writing failed, in which case the Uri points at a missing or partial
			// file.
			finalIntent.setData(Uri.fromFile(snapshotSquiggleFile));

			if (sendingDialog != null) sendingDialog.dismiss();
			
			// Always true on this path, since only sendPressed starts the snapshots.
			if (sendPressed == true) {
				getSupportActivity().setResult(Activity.RESULT_OK, finalIntent);
				getSupportActivity().finish();
			}
		}
	};

	/**
	 * Listens for the data-updates action and moves a single green partner marker to the latitude
	 * and longitude in the broadcast's "data" JSON.
	 */
	class PartnerLocationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			// Captured final so that the UI-thread task can read the extras.
			final Bundle bundle = intent.getExtras();

			// The receiver is registered for this action only, so other actions never reach here.
			if (event.equalsIgnoreCase("com.mivefen.juliet.data_updates")) {
				User other = User.getInstance(getSupportActivity()).other;
				
				// Without a partner user object, the broadcast is ignored.
				if (other != null) {
					int status = other.status;
					Trace.d("Location", "Received a status broadcast " + status);
					
					GrandCentralDispatch.runOnUiThread(new Dispatchable() {
						public void run() {
							try {
								// Parsing happens before the old marker is removed, so bad data
								// leaves the previous marker in place.
								JSONObject locationData = new JSONObject((String)bundle.get("data"));	
								double latitude = locationData.getDouble("lat");
								double longitude = locationData.getDouble("lon");
	
								// Whether the info window was open is kept, so replacing the
								// marker does not close it.
								boolean isPartnerMarkerInfoWindowShown = false;
								if (mPartnerMarker != null) {
									isPartnerMarkerInfoWindowShown = mPartnerMarker.isInfoWindowShown();
									mPartnerMarker.remove();
								}
	
								// addMarker adds the new marker; the old one was removed above, so
								// there is only ever one partner marker.
								mPartnerMarker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(getSupportActivity().getString(R.string.location_partner_marker_title)).snippet(getSupportActivity().getString(R.string.location_partner_marker_snippet)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
								if (isPartnerMarkerInfoWindowShown == true) {
									mPartnerMarker.showInfoWindow();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

	/* ADAPTERS */
	private class VenuePhotoPagerAdapter extends PagerAdapter {

		/**
		 * Photo URLs for the current venue; null means no pages.
		 */
		private ArrayList<String> photoUrls;

		/**
		 * The caller must also reset the pager adapter or notify it, as updateVenueDetailsLayout
		 * does.
		 */
		public void setPhotos(ArrayList<String> photoUrls) {
			this.photoUrls = photoUrls;
		}

		@Override
		public int getCount() {
			return (photoUrls == null ? 0 : photoUrls.size());
		}

		/**
		 * Create the page for the given position.  The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate(View)}.
		 *
		 * @param collection The containing View in which the page will be shown.
		 * @param position The page position to be instantiated.
		 * @return Returns an Object representing the new page.  This does not
		 * need to be a View, but can be some other container of the page.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			// Each page is a new center-cropped ImageView filled by Picasso; it is added to the
			// pager and returned as the page key.
			String url = photoUrls.get(position);

			// Set an image to the view position.
			ImageView view = new ImageView(getSupportActivity());
			view.setScaleType(ScaleType.CENTER_CROP);
			Picasso.with(getSupportActivity()).load(url).into(view);

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the view itself.
			return view == ((View) object);
		}

	}
	
	/**
	 * Row subviews cached in the view's tag, so recycled child rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView logo;
		TextView name;
	}
	
	/**
	 * Feeds the four-group search list: a single "show on map" row, ten fixed sections, the top
	 * category matches and venue matches. Which groups have rows depends on whether categories and
	 * venues are empty.
	 */
	private class SearchCategoriesAdapter extends BaseExpandableListAdapter {
		private ArrayList<FoursquareDetails> venues = new ArrayList<FoursquareDetails>();
		/**
		 * null until the user types; group 2 then lists at most five matches (see
		 * textChangeListener).
		 */
		private ArrayList<FoursquareCategory> categories = null;
		/**
		 * The ten entries' order fixes childPosition meaning in onChildClick and getChildView: 0
		 * nearby, 1 popular, 9 trending, the rest explore by their own query.
		 */
		private ArrayList<FoursquareSection> originalCategories = new ArrayList<FoursquareSection>();
		private Picasso picasso = null;
		/**
		 * Fetched when the adapter is created, which happens in prepareSearchView inside
		 * onCreateView.
		 */
		private LayoutInflater layoutInflater = (LayoutInflater) getSupportActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public SearchCategoriesAdapter() {
			// Hash ids for format type icon.
			originalCategories.add(new FoursquareSection(getSupportActivity().getString(R.string.location_search_nearby), "", null));
			originalCategories.add(new FoursquareSection(getSupportActivity().getString(R.string.location_search_popular), "topPicks", null));
			originalCategories.add(new FoursquareSection("Food", "food", "4d4b7105d754a06374d81259"));
			originalCategories.add(new FoursquareSection("Nightlife", "drinks", "4d4b7105d754a06376d81259"));
			originalCategories.add(new FoursquareSection("Coffee", "coffee", "4bf58dd8d48988d1e0931735"));
			originalCategories.add(new FoursquareSection("Shopping", "shops", "4d4b7105d754a06378d81259"));
			originalCategories.add(new FoursquareSection("Sights", "sights", "4bf58dd8d48988d165941735"));
			originalCategories.add(new FoursquareSection("Arts", "arts", "4d4b7104d754a06370d81259"));
			originalCategories.add(new FoursquareSection("Outdoors", "outdoors", "4d4b7105d754a06377d81259"));
			originalCategories.add(new FoursquareSection(getSupportActivity().getString(R.string.location_search_trending), "trending", null));
			picasso = Picasso.with(getSupportActivity());
		}
		
		/**
		 * Passing null hides group 2, and, together with null venues, brings back the sections.
		 */
		public void setCategories(ArrayList<FoursquareCategory> categories) {
			this.categories = categories;
			notifyDataSetChanged();
		}
		
		public void setVenues(ArrayList<FoursquareDetails> venues) {
			this.venues = venues;
			notifyDataSetChanged();
		}
		
		public ArrayList<FoursquareSection> getSections() {
			return originalCategories;
		};
		
		public ArrayList<FoursquareCategory> getCategories() {
			return categories;
		}
		
		public ArrayList<FoursquareDetails> getVenues() {
			return venues;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean arg2, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			
			// Reused only when the tag is a ViewHolder; any other recycled view is discarded.
			if (view != null) {
				Object tag = view.getTag();
				if (tag != null && tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				} else {
					view = null;
				}
			}
			
			if (view == null) {
				holder = new ViewHolder();
				
				view = layoutInflater.inflate(R.layout.foursquare_section_item, parent, false);
				holder.name = (TextView) view.findViewById(R.id.sectionName);
				holder.logo = (ImageView) view.findViewById(R.id.sectionLogo);
			}
			
			// Group 0 is a fixed label and icon.
			if (groupPosition == 0) {
				holder.name.setText("Show results on map");
				holder.logo.setImageResource(R.drawable.location_search_white);
			} else if (groupPosition == 1) {
				// childPosition indexes the fixed section list.
				FoursquareSection section = originalCategories.get(childPosition);

				if (section != null) {
					holder.name.setText(section.getName());
					// Positions 0, 1 and 9 use bundled icons; other sections load their category's
					// icon.
					if (childPosition == 0) {
						holder.logo.setImageResource(R.drawable.location_nearby_white);
					} else if (childPosition == 1) {
						holder.logo.setImageResource(R.drawable.location_trending);
					} else if (childPosition == 9) {
						holder.logo.setImageResource(R.drawable.location_best_nearby);
					} else {
						// Use ID to obtain icon.
						String id = section.getID();
						// Returns nothing until the category cache is filled; the row then keeps
						// whatever image it had.
						FoursquareCategory category = foursquareManager.findCategoryByID(id);
						if (category != null) {
							picasso.load(category.getIcon()).fit().into(holder.logo);
						}
					}
				}
			} else if(groupPosition == 2) {
				// Rows in group 2 exist only while categories is non-null.
				FoursquareCategory category = categories.get(childPosition);

				if (category != null) {
					holder.name.setText(category.getName());
					picasso.load(category.getIcon()).into(holder.logo);
				}
			} else if(groupPosition == 3) {
				FoursquareDetails details = venues.get(childPosition);

				if (details != null) {
					String name = details.getName();
					// Example: name "Cafe" in city "X" shows "Cafe, X".
					if (details.getCity() != null) {
						name = name + ", " + details.getCity();
					}
					holder.name.setText(name);

					// The old image is cleared before loading, so a recycled row does not show the
					// previous venue's icon.
					String icon = foursquareManager.getCategoryIcon(details.getCategoryID());
					if (icon != null) {
						holder.logo.setImageBitmap(null);
						picasso.load(icon).into(holder.logo);
					} else {
						// Cancelling the pending load stops an icon requested for an earlier use
						// of this row from landing here.
						picasso.cancelRequest(holder.logo);
						holder.logo.setImageResource(R.drawable.location_pin_white);
					}
				}
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Row counts decide what the search screen shows.
			switch (groupPosition) {
			case 0:
				// The "show on map" row appears only when there are venues to show.
				return (venues == null || venues.size() == 0) ? 0 : 1;
			case 1:
				// The ten sections show only when both categories and venues are empty.
				return (categories != null && categories.size() != 0) || (venues != null && venues.size() != 0) ? 0 : 10;
			case 2:
				return categories == null ? 0 : categories.size();
			case 3:
				return venues == null ? 0 : venues.size();
			default:
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return 4;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean arg1, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Header views are reused only for the same group; the tag stores the group position.
			if (view == null || ((Integer) view.getTag()).intValue() != groupPosition) {
				view = layoutInflater.inflate(R.layout.location_search_header, null);
				view.setTag(groupPosition);
			}
			
			TextView title = (TextView) view.findViewById(R.id.title);
			
			switch(groupPosition) {
			case 0:
				title.setText("");
				title.setVisibility(View.GONE);
				break;
			case 1:
				title.setText(R.string.location_search_categories);
				// The section heading hides as soon as any match appears, matching
				// getChildrenCount.
				if ((categories != null && categories.size() != 0) || (venues != null && venues.size() != 0)) {
					title.setVisibility(View.GONE);
				} else {
					title.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				title.setText(R.string.location_categories);
				if(categories != null && categories.size() > 0) {
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}	
				break;
			case 3:
				title.setText(R.string.location_places);
				if(venues != null && venues.size() > 0) {
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}	
				break;
			}
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Scroller that animates a vertical offset. Each frame pushes the current Y to the content
	 * layout's setOffsetY and, for the map scroller, resizes the map above the panel. Targets are
	 * clamped to a minimum and maximum.
	 */
	class LocationScroller extends Scroller {

		/**
		 * Duration in ms for a 1000 px move; shorter moves take less (see computeTimeNeeded).
		 */
		private int fullDuration = 1100;
		private ContentFrameLayout contentFrameLayout = null;
		private ContentRelativeLayout contentRelativeLayout = null;
		/**
		 * When true, each offset also resizes mapFragmentLayout, so getCenter and the marker fit
		 * follow the panel.
		 */
		private boolean adjustMapMarker = false;

		/**
		 * Scroller for a ContentFrameLayout, using the project's SmoothInterpolator.
		 */
		public LocationScroller(Context context, ContentFrameLayout contentLayout, boolean adjustMapMarker) {
			super(context, new SmoothInterpolator());
			contentFrameLayout = contentLayout;
			this.adjustMapMarker = adjustMapMarker;
		}

		public LocationScroller(Context context, ContentRelativeLayout contentLayout, boolean adjustMapMarker) {
			super(context, new SmoothInterpolator());
			contentRelativeLayout = contentLayout;
			this.adjustMapMarker = adjustMapMarker;
		}

		/**
		 * Scroller with no layout, using AccelerateDecelerateInterpolator; it is only useful with
		 * adjustMapMarker set.
		 */
		public LocationScroller(Context context, boolean adjustMapMarker) {
			super(context, new AccelerateDecelerateInterpolator());
			contentFrameLayout = null;
			contentRelativeLayout = null;
			this.adjustMapMarker = adjustMapMarker;
		}

		private float computeTimeNeeded(float distanceLeft) {
			// Fraction of the full duration needed, growing with the fifth root of the distance.
			double timeCovered = -1 * Math.pow((-1 * (1 - distanceLeft - 1)), 0.2) + 1;
			// The expression reduces to the fifth root of the distance in thousands of pixels.
			// Example: 243 px gives 0.243^0.2 ≈ 0.754, so about 829 ms at 1100; 1000 px takes the
			// full 1100 ms, and 0 px takes 0 ms.
			float timeLeft = (float) (1.0 - timeCovered);
			
			return timeLeft;
		}

		/**
		 * Applies an offset to whichever layout was given, and optionally resizes the map.
		 */
		private void setOffset(int offset) {
			if(contentRelativeLayout != null) {
				contentRelativeLayout.setOffsetY(offset);
			}
			if(contentFrameLayout != null) {
				contentFrameLayout.setOffsetY(offset);
			}
			// The map's height becomes the offset plus the list's top inset, capped at the screen.
			// Example: offset 400 and list top 120 give 520 px.
			if (adjustMapMarker && mapFragmentLayout != null) {
				// Reads venueListView, so it needs the list laid out for an accurate top.
				int height = offset + venueListView.getTop();
				if (mainViewHeight != 0) {
					height = Math.min(height, mainViewHeight);
				}
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapFragmentLayout.getLayoutParams();
				params.height = height;
				mapFragmentLayout.setLayoutParams(params);
			}
		}

		/**
		 * Makes start the current and final position without animating or applying an offset.
		 */
		public void setStart(int start) {
			lastY = start;
			setFinalY(start);
		}

		public void setMinimum(int minimum) {
			this.minimum = minimum;
		}
		
		/**
		 * If the scroller was parked at the old maximum, it jumps at once to the new one. Example:
		 * resting at 1200 when the maximum drops to 1000 moves it to 1000.
		 */
		public void setMaximum(int maximum) {
			int previousMaximum = this.maximum; // Saved because this.maximum is changed on the next line.
			this.maximum = maximum;
			if (getFinalY() == previousMaximum) {
				setOffset(maximum);
				setFinalY(maximum);
			}
		}

		/**
		 * Scrolls relatively by dy, with the same distance-based duration as scrollTo.
		 */
		public void scrollY(int dy) {
			float distanceLeft = Math.abs((float) dy/1000);
			int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);
			startScroll(getFinalX(), getFinalY(), getFinalX(), dy, duration);
		}

		/**
		 * Animated moves get a distance-based duration and drawing caches during the motion;
		 * immediate moves set the final position and offset without scheduling frames.
		 */
		public void scrollTo(int y, boolean immediate) {
			if (immediate == false) {
				// Distance is measured from the last target, not the current frame, so a new call
				// mid-animation starts from where the previous one was heading.
				float distanceLeft = Math.abs((float) (y - getFinalY())/1000);
				int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);
				if (contentRelativeLayout != null) {
					contentRelativeLayout.setDrawingCacheEnabled(true);
				}
				if(contentFrameLayout != null) {
					contentFrameLayout.setDrawingCacheEnabled(true);
				}
				// Goes through the clamping override below, which also starts the frame loop.
				startScroll(getFinalX(), getFinalY(), getFinalX(), y - getFinalY(), duration);
			} else {
				setFinalY(y);
				setOffset(y);
			}
		}

		/**
		 * Integer division makes this 16 ms between frames.
		 */
		int RUNNABLE_INTERVAL = 1000/60;	// Caps updates to 60 fps max.

		/**
		 * Y applied by the last frame.
		 */
		int lastY = 0;
		int minimum = 0;
		int maximum = Integer.MAX_VALUE;
		/**
		 * Prevents a second frame loop while one is already running.
		 */
		boolean scheduled = false;
		Handler handler = new Handler();

		/**
		 * Frame loop: it advances the scroller, queues the next frame while unfinished, applies
		 * the current Y, and on the last frame turns off drawing caches and clears the scheduled
		 * flag.
		 */
		Runnable runnable = new Runnable() {
			public void run() {
				computeScrollOffset();

				// The next frame is queued before this one is applied, so frames keep coming even
				// if applying takes time.
				if(!isFinished()) {
					handler.postDelayed(this, RUNNABLE_INTERVAL);
				}

				// Once finished, the final Y is applied exactly, so rounding in getCurrY cannot
				// leave the panel short.
				int currentY = getFinalY();
				if(!isFinished()) {
					currentY = getCurrY();
				}

				setOffset(currentY);
				lastY = currentY;

				// Drawing caches are kept only for the motion, then released.
				if(isFinished()) {
					scheduled = false;
					if(contentRelativeLayout != null) {
						contentRelativeLayout.setDrawingCacheEnabled(false);
					}
					if(contentFrameLayout != null) {
						contentFrameLayout.setDrawingCacheEnabled(false);
					}
				}

				// Redraws mainView so the moved content and resized map appear.
				mainView.invalidate();
			}
		};

		/**
		 * Clamps the target into [minimum, maximum] and starts the frame loop if it is idle.
		 * Example: maximum 1000, start 900 and dy 300 shrink dy to 100.
		 */
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Each clamp rewrites dy so that start plus dy lands on the limit.
			if (startY + dy > maximum) {
				dy = maximum - startY;
			}

			if (startY + dy < minimum) {
				dy = minimum - startY;
			}
			
			super.startScroll(startX, startY, dx, dy, duration);
			// A running loop picks up the new scroll on its next frame.
			if(!scheduled) {
				scheduled = true;
				handler.postDelayed(runnable, 1);
			}
		}

		/**
		 * Without a duration, 250 ms is used.
		 */
		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			startScroll(startX, startY, dx, dy, 250);
		}
	}
}
