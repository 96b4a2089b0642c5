/*
 * Runs the main screen for a paired user: a content fragment, normally the timeline, that slides
 * right to reveal a side menu, plus, in layouts that contain first_fragment, a secondary panel
 * that slides in from the right edge. Unpaired users are sent to onboarding from onCreate or
 * startResume. Each touch passes through dispatchTouchEvent to a GestureDetector whose listener
 * decides whether a horizontal drag should move the side menu, and GestureScroller turns the
 * resulting positions into layout offsets on a Handler loop. The open or closed state of the menu
 * lives in isSideMenuShowing and in a preference flag that startResume reads, and
 * adjustSideMenuWidth must run before any show or hide because it sets the widths and scroller
 * bounds they use.
 */
package com.mivefen.juliet.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietNotificationManager;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.SmoothInterpolator;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.fragment.BaseFragment;
import com.mivefen.juliet.fragment.SideMenuFragment;
import com.mivefen.juliet.fragment.TimelineFragment;
import com.mivefen.juliet.service.CitySharingService;
import com.mivefen.juliet.view.ContentFrameLayout;
import com.mivefen.juliet.view.ContentRelativeLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.Scroller;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * Implements both delegate interfaces so the side menu and timeline fragments call back into this
 * activity; each callback either launches another activity or moves the panels.
 */
public class TimelineActivity extends BaseActivity implements SideMenuFragment.Delegate, JulietTimelineDelegate {

    private static final String TAG = "TimelineActivity";

    /**
     * Key of a flag in the default shared preferences. showSideMenu writes true and hideSideMenu
     * writes false, and most side menu actions that leave this screen write false. On layouts
     * without first_fragment, startResume hides the menu unless the flag is true, so the menu is
     * open again on return only if it was left open.
     */
    private static final String SIDE_MENU_OPEN = "sideMenuOpen";

    /**
     * Pixel width of the side menu, which is also the main scroller's maximum offset and the
     * divisor for animation lengths. It stays zero until adjustSideMenuWidth runs.
     */
    private int SIDEMENU_VIEW_WIDTH;

    /**
     * Width of the secondary panel: the smaller of 90% of the screen width and 600dp, set in
     * adjustSideMenuWidth.
     */
    private int SECONDARY_VIEW_WIDTH;

    /**
     * 10dp in pixels. It widens the content in landscape while the secondary panel is shown, and
     * it moves the tap test in onSingleTapUp to the right of the panel edge.
     */
    private int SHADOW_WIDTH;

    /**
     * Logical menu state. It changes as soon as show or hide is called, before the slide animation
     * ends.
     */
    public boolean isSideMenuShowing = false;

    private boolean isSecondaryViewShowing = false;

    /**
     * Request code for the settings screen; onActivityResult looks for a "quit" extra in the
     * results of this code.
     */
    private final int SETTINGS = 9;

    /**
     * Request code for the share, review and contact intents; any result with this code only hides
     * the soft keyboard.
     */
    private final int SHARE = 10;

    private LocalBroadcastManager localBroadcastManager;

    private LocalBroadcastReceiver localBroadcastReceiver;

    private View mainView;

    /**
     * Non-null only when the layout contains first_fragment. Its presence is passed to both
     * fragments as "tabletMode" and selects the tablet paths throughout: the menu kept open, the
     * secondary panel, and tap-to-dismiss of that panel.
     */
    private FrameLayout firstFragment;

    /** The main content fragment. */
    private BaseFragment contentFragment;

    /** The side menu fragment. */
    private SideMenuFragment sideMenuFragment;

    /** The timeline fragment. */
    private TimelineFragment timelineFragment;

    /** The secondary fragment, which is associated with a modal view. */
    private BaseFragment secondaryFragment;

    /**
     * The view that slides right to uncover sideLayout. The main gesture scroller moves it.
     */
    private ContentFrameLayout contentLayout;

    private ContentFrameLayout sideLayout;

    /**
     * May be null when the layout has no secondary panel; every secondary view method checks for
     * this before doing anything.
     */
    private ContentRelativeLayout secondaryLayout;

    /**
     * Follows the left edge of contentLayout so that a shadow appears between the content and the
     * menu.
     */
    private ContentFrameLayout shadowLayout;

    private TimelineGestureDetector gestureDetector;

    /**
     * Moves the side menu, the content and the shadow together within the range 0 to
     * SIDEMENU_VIEW_WIDTH.
     */
    private GestureScroller gestureScroller;

    /**
     * Moves only secondaryLayout, between screen width minus SECONDARY_VIEW_WIDTH (shown) and the
     * full screen width (off screen).
     */
    private GestureScroller secondaryGestureScroller;

    // Stores the current user.
    private User user;

    private Database database;

    /**
     * The last progress dialog built by onCreateDialog.
     */
    public Dialog currentDialog = null;

    /**
     * Whether the gesture detector consumed the previous touch event. dispatchTouchEvent uses it
     * to send the timeline a single cancel at the moment the detector starts consuming.
     */
    private boolean lastEventConsumed = false;

    /**
     * Sets up the views, the fragments and the background work, but only for a paired user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = User.getInstance(getApplicationContext());

        // When the user is unpaired, proceedAfterUpdate opens onboarding and finishes.
        // setContentView never runs, so every view and fragment field stays null for this
        // instance.
        if (user.isPaired() == false) {
            proceedAfterUpdate();
        }
        else {
            setContentView(R.layout.timeline);

            // Core has to be initialised here, before startResume and proceedAfterUpdate call
            // Core.getNotificationManager.
            Core.init(getApplicationContext(), new JulietNotificationManager());

            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            localBroadcastReceiver = new LocalBroadcastReceiver();

            mainView = (View)findViewById(R.id.mainView);

            contentLayout = (ContentFrameLayout)findViewById(R.id.timeline_layout);
            firstFragment = (FrameLayout)findViewById(R.id.first_fragment);
            sideLayout = (ContentFrameLayout)findViewById(R.id.side_menu_layout);
            secondaryLayout = (ContentRelativeLayout)findViewById(R.id.secondary_layout);
            shadowLayout = (ContentFrameLayout)findViewById(R.id.shadow_layout);
            // The main scroller gets all three layers so the menu alpha and the shadow track the
            // content. The secondary scroller gets only its panel, so its setOffset skips the menu
            // and shadow steps.
            gestureScroller = new GestureScroller(this, sideLayout, contentLayout, shadowLayout);
            secondaryGestureScroller = new GestureScroller(this, null, secondaryLayout, null);
            gestureDetector = new TimelineGestureDetector(new GestureListener());
            // With long press disabled, a finger held still before dragging still produces
            // onScroll callbacks instead of being taken as a long press.
            gestureDetector.setIsLongpressEnabled(false);

            // Fragments are created only on a fresh start. After recreation the FragmentManager
            // has already restored them, so they are looked up by container id, which avoids
            // adding duplicates.
            if (savedInstanceState == null) {
                // Create and prepare the content fragment here.
                if (null == timelineFragment) {
                    timelineFragment = new TimelineFragment();
                }
                contentFragment = timelineFragment;

                // The launching intent's extras are reused as the timeline's arguments and gain
                // "tabletMode" and the intent's data URI, which may be null.
                Bundle args = getIntent().getExtras();
                if (args == null) {
                    args = new Bundle();
                }
                args.putBoolean("tabletMode", firstFragment != null);
                Uri intentData = getIntent().getData();
                args.putParcelable("uri", intentData);
                contentFragment.setArguments(args);

                // Get the pending action if one is set.
                int pendingAction = args.getInt("pending");
                // getInt returns 0 when "pending" is absent, and 0 falls to the default case in
                // startResume, so nothing is run.
                JulietUtilities.setPendingAction(pendingAction);
                JulietUtilities.setPendingBundle(args);

                // Add timeline and side menu fragments.
                sideMenuFragment = new SideMenuFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("tabletMode", firstFragment != null);
                sideMenuFragment.setArguments(bundle);

                // The content and the side menu are added in separate transactions, one to each
                // container.
                getSupportFragmentManager().beginTransaction()
                    .add(R.id.timeline_layout, contentFragment).commit();
                getSupportFragmentManager().beginTransaction()
                    .add(R.id.side_menu_layout, sideMenuFragment).commit();
            }
            else {
                contentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(
                    R.id.timeline_layout);
                sideMenuFragment = (SideMenuFragment)getSupportFragmentManager().findFragmentById(
                    R.id.side_menu_layout);

                // timelineFragment is set only when the restored content is a timeline. Otherwise
                // it stays null, and the keyboard callbacks skip it.
                if (contentFragment != null) {
                    if (contentFragment instanceof TimelineFragment) {
                        timelineFragment = (TimelineFragment)contentFragment;
                    }
                }
            }

            // Set the delegates.
            if (contentFragment instanceof TimelineFragment) {
                ((TimelineFragment)contentFragment).setDelegate(this);
            }
            // Delegates are not saved with the fragments, so they are set again on every creation,
            // including after a restore.
            sideMenuFragment.setDelegate(this);

            // Get the database.
            database = Database.getInstance(getApplicationContext());

            // Do background tasks.
            GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {

                @Override
                public void run() {
                    JulietNotificationManager.setupPushNotifications(TimelineActivity.this);
                    user.updateSettingsIfNeeded();
                    Romeo.getInstance(TimelineActivity.this).user();
                }

            });

            // Restore the city sharing service.
            if (Preferences.getInstance(this).getBoolean("share_current_city", false)) {
                CitySharingService.setEnabled(this, true);
            }
        }

    }

    /**
     * Handles content shared into an already running instance, and only when the content fragment
     * is the timeline. A stream extra takes priority over a text extra. Text streams go to the
     * timeline's text entry, images go to the camera screen, and anything else shows a toast. The
     * handled extras are removed from the intent afterwards.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle args = intent.getExtras();
        if (contentFragment instanceof TimelineFragment) {
            if (args != null) {
                // Logs every extra of the new intent for debugging.
                Iterator<String> iter = args.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object obj = args.get(key);
                    Trace.d(TAG, "New Bundle extra " + key + ", " + obj);
                }

                if (args.containsKey(Intent.EXTRA_STREAM)) {
                    ContentResolver cr = getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    Uri uri = (Uri)(args.get(Intent.EXTRA_STREAM));
                    // The MIME type is tried from three sources in turn: the ContentResolver, then
                    // the intent's own type, then a guess from the file extension of the URI path.
                    String type = cr.getType(uri);
                    if (type == null) {
                        type = intent.getType();
                    }
                    if (type == null) {
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                        if (fileExtension != null) {
                            type = mime.getMimeTypeFromExtension(fileExtension);
                        }
                    }

                    Trace.d(TAG, "The content type is " + type);

                    if (type != null && type.startsWith("text/") == true) {
                        // Get the extension of the text.
                        String extension = mime.getExtensionFromMimeType(type);

                        // It is actually a path, not a "Stream".
                        Object obj = uri.getEncodedPath();

                        // A "vcf" extension is refused with the same toast as unsupported types.
                        if ("vcf".equalsIgnoreCase(extension) == true) {
                            // Can't use contacts yet.
                            Toast.makeText(this, R.string.content_not_shareable, Toast.LENGTH_LONG).show();
                        }
                        else if (obj != null && obj instanceof String) {
                            ((TimelineFragment)contentFragment).textPressed((String)obj);
                        }
                    }
                    else if (type != null && type.startsWith("image/") == true) {
                        // Launch the photo screen.
                        Intent img = new Intent();
                        img.putExtra("photoUri", uri);
                        img.putExtra("closeIfRejected", true);
                        // Uses request code 1. "closeIfRejected" is passed through to
                        // CameraActivity.
                        timelineDidSelectPhoto(img, 1);
                    }
                    else {
                        Toast.makeText(this, R.string.content_not_shareable, Toast.LENGTH_LONG).show();
                    }

                    // Remove the extras.
                    intent.removeExtra(Intent.EXTRA_STREAM);
                    intent.removeExtra(Intent.EXTRA_TEXT);
                }
                else if (args.containsKey(Intent.EXTRA_TEXT)) {
                    Object obj = args.get(Intent.EXTRA_TEXT);
                    if (obj != null && obj instanceof String) {
                        ((TimelineFragment)contentFragment).textPressed((String)obj);
                    }

                    // Remove the extras.
                    intent.removeExtra(Intent.EXTRA_TEXT);
                }

                // Get the pending action if one is set.
                int pendingAction = args.getInt("pending");
                JulietUtilities.setPendingAction(pendingAction);
                JulietUtilities.setPendingBundle(args);
            }
        }
    }

    /**
     * The home button toggles the menu on layouts without first_fragment. On tablet layouts it
     * first closes an open secondary panel and reopens the menu. In portrait it toggles. In
     * landscape it toggles only over the timeline, and otherwise it defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (firstFragment == null) {
                    toggleSideMenu();
                    result = true;
                }
                else if (isSecondaryViewShowing == true) {
                    hideSecondaryView();
                    showSideMenu(false);
                    result = true;
                }
                else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (isSecondaryViewShowing == false) {
                        toggleSideMenu();
                        result = true;
                    }
                }
                else if (contentFragment instanceof TimelineFragment) {
                    toggleSideMenu();
                    result = true;
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }

                // Log an event that we've pressed the home button.
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Opened", isSideMenuShowing ? "Yes" : "No");
                Analytics.logEvent("TIMELINE_SIDEMENU_BUTTON", parameters);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Gives the side menu gesture first claim on every touch and keeps the child views consistent
     * with that choice. When the detector consumes an event, a cancelled copy is sent to the
     * children or to the timeline so that a press or a list drag that began there is ended rather
     * than completed as a click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Captured before the detector runs because onUp, called from the detector on ACTION_UP,
        // resets isScrolling to false. The later checks need to know whether a drag was in
        // progress when the finger lifted.
        boolean scrolling = gestureDetector.gestureListener.isScrolling();
        boolean result = gestureDetector.onTouchEvent(ev);

        // Once the detector owns the gesture, or on the up that ends it, the children receive
        // ACTION_CANCEL in place of the real event.
        if (result == true && (gestureDetector.gestureListener.isScrolling() == true ||
                ev.getAction() == MotionEvent.ACTION_UP)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
        }

        // After a drag, GestureDetector usually reports the up as unhandled, so a timeline that
        // was dragged while the menu is closed gets an explicit cancel here.
        if (result == false && contentFragment instanceof TimelineFragment &&
                isSideMenuShowing == false && scrolling == true && ev.getAction() == MotionEvent.ACTION_UP &&
                contentFragment instanceof TimelineFragment) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            result = ((TimelineFragment)contentFragment).dispatchTouchEvent(ev);
        }

        // On the first consumed event of a run (false to true), the timeline receives one cancel.
        // Later consumed events only update the flag.
        if (lastEventConsumed == false && result == true) {
            lastEventConsumed = result;

            if (contentFragment instanceof TimelineFragment) {
                ev.setAction(MotionEvent.ACTION_CANCEL);
                result = ((TimelineFragment)contentFragment).dispatchTouchEvent(ev);
            }
        }
        else {
            lastEventConsumed = result;
        }

        // Events the detector did not take go through normal dispatch. Consumed events stop here.
        return result == false ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * Stops any running menu animation and unregisters the receiver registered in onResume.
     */
    @Override
    protected void onPause() {
        gestureScroller.forceFinished(true);

        // The manager is null when onCreate took the unpaired branch, so it is fetched here.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registers for header status, user update and data update broadcasts, keeps the polling
        // service running, and recomputes the panel sizes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.action.HEADER_STATUS_UPDATED");
        filter.addAction("com.mivefen.juliet.user_updates");
        filter.addAction("com.mivefen.juliet.data_updates");

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);

        // Start the polling service.
        startService(new Intent(this, PollingService.class));

        // Adjust the side menu.
        adjustSideMenuWidth();

        // If on a tablet, by default show the side menu.
        if (firstFragment != null) {
            showSideMenu(true);
        }

        super.onResume();
    }

    /**
     * Adjusts the side menu width to its correct configuration (screen orientation).
     */
    public void adjustSideMenuWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The width of the side menu depends on the orientation.
        boolean portrait =
            (TimelineActivity.this.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT);

        // In landscape the height is used, which is the shorter side then, so on phones the menu
        // is the same width in both orientations. Example: a 1080 px short side at density 3 gives
        // 1080 - 150 = 930 px.
        SIDEMENU_VIEW_WIDTH = (int)((portrait ? displaymetrics.widthPixels : displaymetrics.heightPixels) -
                (50 * getResources().getDisplayMetrics().density));
        SHADOW_WIDTH = (int)(10 * getResources().getDisplayMetrics().density);

        if (firstFragment != null) {
            // Tablet layouts use two fifths of the current width, for example 1280 * 2 / 5 = 512
            // px.
            SIDEMENU_VIEW_WIDTH = displaymetrics.widthPixels * 2 / 5;
        }

        // Set the width of the side menu.
        sideMenuFragment.getView().getLayoutParams().width = SIDEMENU_VIEW_WIDTH;
        sideMenuFragment.getView().requestLayout();

        // In tablet portrait, or with the timeline as content, the content takes the full width
        // and the menu is closed immediately. Landscape with other content shares the width with
        // the menu side by side.
        if (firstFragment != null) {
            // Set the width of the content view.
            if (portrait == true || contentFragment instanceof TimelineFragment) {
                contentFragment.getView().getLayoutParams().width = displaymetrics.widthPixels;
                contentFragment.getView().requestLayout();

                // Hide the side menu.
                hideSideMenu(true);
            }
            else {
                contentFragment.getView().getLayoutParams().width =
                    displaymetrics.widthPixels - SIDEMENU_VIEW_WIDTH;
                contentFragment.getView().requestLayout();
            }
        }

        // Adjust the secondary layout.
        if (secondaryLayout != null) {
            // Example: width 2560 at density 2 gives min(2304, 1200) = 1200, so the panel rests at
            // x = 1360 when shown and at x = 2560 when hidden.
            int secondaryWidth = displaymetrics.widthPixels * 9 / 10;
            SECONDARY_VIEW_WIDTH = (int)Math.min(secondaryWidth,
                    (600 * getResources().getDisplayMetrics().density));
            secondaryLayout.getLayoutParams().width = SECONDARY_VIEW_WIDTH;

            // Set the scroller minimum and maximum.
            secondaryGestureScroller.setMinimum(displaymetrics.widthPixels - SECONDARY_VIEW_WIDTH);
            secondaryGestureScroller.setMaximum(displaymetrics.widthPixels);
        }

        // Set the scroller minimum and maximum.
        gestureScroller.setMinimum(0);
        gestureScroller.setMaximum(SIDEMENU_VIEW_WIDTH);
    }

    @Override
    public void pauseResume() {
    }

    /**
     * Runs the resume work that needs a paired user. The menu and the panel are put into their
     * resting state, a pending action from the launching or new intent is run once, and the
     * database maintenance follows. An unpaired user has local data and notifications cleared and
     * is sent to onboarding.
     */
    @Override
    protected void startResume() {
        if (user.isPaired() == true) {
            adjustSideMenuWidth();

            // Close the side menu if on a smartphone. Keep it open otherwise.
            if (firstFragment == null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (preferences.getBoolean(SIDE_MENU_OPEN, false) == false) {
                    // Immediate, so the menu does not animate shut every time the screen comes
                    // back.
                    hideAllSideViews(true);
                }
            }

            // Hide all secondary views.
            hideSecondaryView(true);

            sideMenuFragment.refresh();
            updateHeaderStatus();

            switch (JulietUtilities.getPendingAction()) {
                case 1:
                    timelineDidSelectThumbkiss(new Intent());
                    break;
                case 2:
                    timelineDidSelectLiveSketch(new Intent(), 2);
                    break;
                case 3:
                    sideMenuDidSelectTodoList();
                    break;
                case 4: {
                    // Get the date ID from the arguments.
                    Bundle b = JulietUtilities.getPendingBundle();
                    if (b != null) {
                        String dateID = b.getString("date");
                        sideMenuDidSelectDate(dateID);
                    }
                    break;
                }
                default:
                    break;
            }

            // Clear the pending actions.
            JulietUtilities.setPendingAction(0);

            // Upgrade audio notes.
            database.upgradeAudioNotes();

            // Expire old events.
            database.expireEventsIfNeeded();
        } else {
            Romeo.getInstance(getApplicationContext()).clearLocalData();
            Core.getNotificationManager().clearTimelineNotifications(this);
            Core.getNotificationManager().clearLiveNotifications(this);

            Intent intent = new Intent(TimelineActivity.this, OnboardingActivity.class);
            customStartActivity(intent);
            finish();
        }
    }

    /**
     * Back is handled in a fixed order. An open menu on a layout without first_fragment is closed.
     * With timeline content, the fragment may block back; otherwise an open menu closes, or the
     * activity goes back. An open secondary panel closes and the menu reopens. Everything else
     * takes the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (isSideMenuShowing == true && firstFragment == null) {
            hideSideMenu(false);
        }
        else if (contentFragment instanceof TimelineFragment) {
            if (((TimelineFragment)contentFragment).shouldPreventBackPressed() == false) {
                if (isSideMenuShowing == true) {
                    hideSideMenu(false);
                }
                else {
                    super.onBackPressed();
                }
            }
        }
        else if (isSecondaryViewShowing == true) {
            hideSecondaryView();
            showSideMenu(false);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Acts only when the user is unpaired or logged out. It then opens onboarding, finishes, and
     * clears local data and notifications. onCreate, the "quit" settings result and the
     * user-update broadcast all call it.
     */
    public void proceedAfterUpdate() {
        if (user.isPaired() == false || user.isLoggedIn() == false) {
            // Unpair the current user.
            Intent intent = new Intent(TimelineActivity.this, OnboardingActivity.class);
            customStartActivity(intent);

            finish();

            Romeo.getInstance(getApplicationContext()).clearLocalData();
            Core.getNotificationManager().clearTimelineNotifications(this);
            Core.getNotificationManager().clearLiveNotifications(this);
        }
    }

    /**
     * Shows or hides the status bar above the content depending on the partner's status, posted to
     * the UI thread. Nothing happens when there is no partner or the layout has no
     * statusNotificationBar.
     */
    public void updateHeaderStatus() {
        // Do this in the UI thread.
        GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                if (user == null) {
                    user = User.getInstance(getApplicationContext());
                }
                User other = user.other;

                if (other != null) {
                    int status = other.status;

                    RelativeLayout notificationBar = (RelativeLayout)findViewById(R.id.statusNotificationBar);
                    if (notificationBar != null) {
                        // Status 6 and status 7 each set their own icon and text with the
                        // partner's name, and a click action matching pending actions 1 and 2. Any
                        // other status hides the bar and removes its listener.
                        if (status == 6) {
                            notificationBar.setVisibility(ViewGroup.VISIBLE);

                            ImageView img = (ImageView)notificationBar.findViewById(R.id.statusImage);
                            img.setImageResource(R.drawable.additional_menu_thumbkiss);

                            TextView status_message = (TextView)notificationBar.findViewById(R.id.statusMessage);
                            status_message.setText(getResources().getString(
                                        R.string.header_notification_thumbkiss_join, other.name));

                            notificationBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    timelineDidSelectThumbkiss(new Intent());
                                }
                            });
                        }
                        else if (status == 7) {
                            notificationBar.setVisibility(ViewGroup.VISIBLE);

                            ImageView img = (ImageView)notificationBar.findViewById(R.id.statusImage);
                            img.setImageResource(R.drawable.additional_menu_live_sketching);

                            TextView status_message = (TextView)notificationBar.findViewById(R.id.statusMessage);
                            if (other != null) {
                                status_message.setText(getResources().getString(
                                            R.string.header_notification_live_sketch_join, other.name));
                            }

                            notificationBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    timelineDidSelectLiveSketch(new Intent(), 2);
                                }
                            });
                        } else {
                            notificationBar.setVisibility(ViewGroup.GONE);
                            notificationBar.setOnClickListener(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses SETTINGS so that onActivityResult can react to a "quit" result.
     */
    public void didSelectSettings() {
        Intent intent = new Intent(TimelineActivity.this, SettingsActivity.class);
        customStartActivityForResult(intent, SETTINGS);
    }

    /**
     * Animates, or jumps when immediate, to the fully open offset. The flag and the preference
     * change at once. commit writes the preference synchronously.
     */
    public void showSideMenu(boolean immediate) {
        gestureScroller.scrollTo(SIDEMENU_VIEW_WIDTH, immediate);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, true).commit();

        isSideMenuShowing = true;
    }

    /**
     * Offset 0 makes setOffset call sideMenuFragment.onClose once the scroller gets there.
     */
    public void hideSideMenu(boolean immediate) {
        gestureScroller.scrollTo(0, immediate);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        isSideMenuShowing = false;
    }

    /**
     * Toggles the side menu state.
     */
    public void toggleSideMenu() {
        if (isSideMenuShowing) {
            hideSideMenu(false);
        }
        else {
            // Hides the timeline's keyboard before opening, so the keyboard does not stay over the
            // menu.
            if (contentFragment instanceof TimelineFragment) {
                ((TimelineFragment)contentFragment).hideKeyboard();
            }
            showSideMenu(false);
        }
    }

    /**
     * Shows a secondary overlay view.
     */
    public void showSecondaryView() {
        showSecondaryView(false);
    }

    /**
     * Shows a secondary overlay view.
     *
     * @param immediate A boolean representing whether or not this transition should
     *        be instantaneous.
     */
    public void showSecondaryView(boolean immediate) {
        // Check to see if the secondary view is available.
        if (secondaryLayout != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            secondaryGestureScroller.scrollTo(displaymetrics.widthPixels - SECONDARY_VIEW_WIDTH, immediate);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                contentFragment.getView().getLayoutParams().width =
                    displaymetrics.widthPixels - SECONDARY_VIEW_WIDTH + SHADOW_WIDTH;
                contentFragment.getView().requestLayout();
            }

            contentFragment.setMenuActive(false);
            supportInvalidateOptionsMenu();

            // Set the title of the screen.
            String title = secondaryFragment != null ? secondaryFragment.getTitle() : null;
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }

            isSecondaryViewShowing = true;
        }
    }

    public void hideSecondaryView() {
        hideSecondaryView(false);
    }

    /**
     * Slides the panel to x = screen width, past the right edge. The content width is restored:
     * beside the menu for non-timeline content in landscape, full width otherwise. The content
     * menu and title are restored, and the secondary fragment is removed once the slide is mostly
     * done.
     */
    public void hideSecondaryView(boolean immediate) {
        if (secondaryLayout != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            secondaryGestureScroller.scrollTo(displaymetrics.widthPixels, immediate);

            // The width of the content view depends on the orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    (contentFragment instanceof TimelineFragment == false)) {
                contentFragment.getView().getLayoutParams().width =
                    displaymetrics.widthPixels - SIDEMENU_VIEW_WIDTH;
                contentFragment.getView().requestLayout();
            }
            else {
                contentFragment.getView().getLayoutParams().width = displaymetrics.widthPixels;
                contentFragment.getView().requestLayout();
            }

            contentFragment.setMenuActive(true);
            supportInvalidateOptionsMenu();

            // Set the title of the screen.
            String title = contentFragment.getTitle();
            if (title != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }

            // Leave a smooth gap then remove the secondary fragment.
            if (secondaryFragment != null) {
                // Removal waits 2/3 of fullDuration, 800 * 2 / 3 = 533 ms, so the fragment is not
                // removed while its panel is still on screen. The runnable reads secondaryFragment
                // when it runs.
                secondaryLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().remove(secondaryFragment).commit();
                        secondaryFragment = null;
                    }
                }, secondaryGestureScroller.fullDuration * 2/3);
            }

            isSecondaryViewShowing = false;
        }
    }

    public void hideAllSideViews() {
        hideAllSideViews(false);
    }

    /**
     * Also closes the timeline's action menu, even when the side menu was already hidden.
     */
    public void hideAllSideViews(boolean immediate) {
        if (isSideMenuShowing) {
            hideSideMenu(immediate);
        }
        // Force the timeline to close any open views.
        if (contentFragment instanceof TimelineFragment) {
            ((TimelineFragment)contentFragment).hideActionMenu();
        }
    }

    // Used to update the timeline.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus == true && contentFragment instanceof TimelineFragment) {
            ((TimelineFragment)contentFragment).updateTimeline(false);
        }
    }

    @Override
    public void timelineDidSelectWallet(Intent intent, int requestCode) {
        // With request code 11 the launch is dropped while the side menu is open. All other codes
        // always launch.
        if (isSideMenuShowing == false || requestCode != 11) {
            customStartActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void timelineDidSelectPhoto(Intent intent, int requestCode) {
        intent.setClass(TimelineActivity.this, CameraActivity.class);
        customStartActivityForResult(intent, requestCode);
    }

    @Override
    public void timelineDidSelectVideoGallery(Intent intent, int requestCode) {
        customStartActivityForResult(intent, requestCode);

        // Send a preference indicating that the user is active for live stuff.
        PollingService.sendLiveStatus(3);
    }

    @Override
    public void timelineDidSelectVideoCamera(Intent intent, int requestCode) {
        try {
            customStartActivityForResult(intent, requestCode);

            // Send a preference indicating that the user is active for live stuff.
            PollingService.sendLiveStatus(3);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.timeline_photo_camera_not_available,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void timelineDidSelectThumbkiss(Intent intent) {
        intent.setClass(this, ThumbkissActivity.class);
        customStartActivity(intent);
    }

    @Override
    public void timelineDidSelectSketch(Intent intent, int requestCode) {
        intent.setClass(this, SketchActivity.class);
        customStartActivityForResult(intent, requestCode);
    }

    @Override
    public void timelineDidSelectLocation(Intent intent, int requestCode) {
        intent.setClass(this, LocationActivity.class);
        customStartActivityForResult(intent, requestCode);
    }

    @Override
    public void timelineDidSelectLiveSketch(Intent intent, int requestCode) {
        intent.setClass(this, LiveSketchActivity.class);
        customStartActivityForResult(intent, requestCode);
    }

    @Override
    public void timelineDidOpenActionMenu() {
        hideSideMenu(false);
    }

    @Override
    public void timelineDidStartEditing() {
        hideSideMenu(true);
    }

    @Override
    public void timelineDidSelectStickerStore() {
        customStartActivity(new Intent(this, StoreActivity.class));
    }

    @Override
    public void timelineDidSelectStickerPack(int packId) {
        final Intent intent = new Intent(this, StickerPackActivity.class).putExtra("packId", packId);
        customStartActivity(intent);
    }

    @Override
    public void timelineDidSelectCall() {
        Trace.d(TAG, "Trying to call " + user.other.phoneNumber);

        User user = User.getInstance(getApplicationContext());
        String phone = user.other.phoneNumber;

        if (phone != null) {
            // Bring up the dial representation.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone.trim()));
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException activityException) {
                Toast.makeText(this, "Call not supported", Toast.LENGTH_LONG).show();
                activityException.printStackTrace();
            }
        } else {
            // Show an alert telling the user he needs to set his partners phone number.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.call_no_phone_number_title, user.other.name));
            builder.setMessage(getResources().getString(R.string.call_no_phone_number_message,
                        user.other.name));
            builder.setPositiveButton(
                R.string.add,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        didSelectSettings();
                    }
                });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void timelineDidSelectHome() {
        toggleSideMenu();
    }

    @Override
    public void timelineDidSelectSettings() {
        sideMenuDidSelectSettings();
    }

    @Override
    public void timelineDidSelectArchiveSetting() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(TimelineActivity.this, SettingsActivity.class);
        intent.putExtra("archiveSettings", true);
        customStartActivityForResult(intent, SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Trace.d(TAG, "On Activity Result " + requestCode);
        boolean result = true;
        if (resultCode == Activity.RESULT_OK) {
            grantPasscodeAccess();
            if (requestCode == SETTINGS) {
                if (data.getExtras().containsKey("quit")) {
                    proceedAfterUpdate();
                }
            }
            else if (requestCode == SHARE) {
                // Hide the keyboard.
                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        View focus = getCurrentFocus();
                        if (focus != null) {
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }

                }, 50);
            }
            else {
                result = false;
            }
        }
        else if (requestCode == SHARE) {
            // Hide the keyboard.
            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                }

            }, 50);
        }
        else {
            result = false;
        }

        if (result == false) {
            sideMenuFragment.onActivityResult(requestCode, resultCode, data);
            contentFragment.onActivityResult(requestCode, resultCode, data);

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog progressDialog;
        if (args != null && args.containsKey("message")) {
            progressDialog = ProgressDialog.show(this, "", args.getString("message"));
        }
        else {
            String message = getResources().getString(R.string.dialog_default_loading);
            progressDialog = ProgressDialog.show(TimelineActivity.this, "", message);
        }

        currentDialog = progressDialog;
        return progressDialog;
    }

    /**
     * Swaps the content fragment in one transaction and rebuilds the options menu for it.
     */
    public void updateContent(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(contentFragment).
            add(R.id.timeline_layout, fragment).commit();

        contentFragment = fragment;
        supportInvalidateOptionsMenu();

        // The transaction commits asynchronously, so the new fragment has no view yet. Posting
        // makes adjustSideMenuWidth run on a later pass of the UI thread.
        contentLayout.post(new Runnable() {
            @Override
            public void run() {
                adjustSideMenuWidth();
            }
        });
    }

    @Override
    public void sideMenuDidSelectProfilePhoto(Intent intent, int requestCode) {
        customStartActivityForResult(intent, requestCode);
    }

    @Override
    public void sideMenuDidFinish() {
        hideAllSideViews();
    }

    @Override
    public void sideMenuDidSelectDatesList() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(TimelineActivity.this, DatesListActivity.class);
        customStartActivity(intent);
    }

    @Override
    public void sideMenuDidSelectDate(String dateID) {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        int selectedDateIndex = -1;
        DateItem dateItem = null;
        Vector<DateItem> dateItems = User.getInstance(this).dateItems;
        for (int i = 0; i < dateItems.size(); i++) {
            String itemID = dateItems.get(i).id;
            if (dateID.equalsIgnoreCase(itemID)) {
                selectedDateIndex = i;
                dateItem = dateItems.get(i);
                break;
            }
        }

        if (dateItem != null) {
            final Intent intent = new Intent(this, DatesListActivity.class).putExtra("dateIndex",
                    selectedDateIndex);
            customStartActivity(intent);
        }
    }

    @Override
    public void sideMenuDidSelectNewDate() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        final Intent intent = new Intent(this, DateActivity.class);
        customStartActivity(intent);
    }

    @Override
    public void sideMenuDidSelectTodoList() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(TimelineActivity.this, TodosMasterListActivity.class);
        customStartActivity(intent);
    }

    @Override
    public void sideMenuDidSelectMoments() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(TimelineActivity.this, MomentsActivity.class);
        customStartActivity(intent);
    }

    /**
     * Flips the stored theme between 0 and 1 (a missing or non-Integer setting counts as 0) and
     * restarts this activity with its own intent. Transitions are suppressed so the restart is not
     * animated.
     */
    public void testPressed(MenuItem item) {
        Object settings_theme = user.getSettings("theme");
        int theme = 0;
        if (settings_theme instanceof Integer) {
            theme = ((Integer)settings_theme).intValue();
        }

        user.putSettings("theme", 1 - theme);

        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void sideMenuDidSelectSettings() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        didSelectSettings();
    }

    @Override
    public void sideMenuDidSelectWhatsNew() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        customStartActivity(new Intent(this, WhatsNewActivity.class));
    }

    @Override
    public void sideMenuDidSelectStickerStore() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        timelineDidSelectStickerStore();
    }

    @Override
    public void sideMenuDidSelectSMS() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Trace.d(TAG, "Suggest through SMS.");
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", getResources().getString(
                    R.string.side_menu_share_dialog_sms_body, user.other.name));

        startActivityForResult(sendIntent, SHARE);

        // Log an event that we've suggested this app through SMS.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", "SMS");
        Analytics.logEvent("SIDEMENU_SHARE_OPEN", params);
    }

    @Override
    public void sideMenuDidSelectEMail() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                    R.string.side_menu_share_dialog_email_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
                    R.string.side_menu_share_dialog_email_body, user.other.name));

        try {
            startActivityForResult(sendIntent, SHARE);

            Map<String, String> params = new HashMap<String, String>();
            params.put("Source", "Email");
            Analytics.logEvent("SIDEMENU_SHARE_OPEN", params);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.email_error, Toast.LENGTH_SHORT).show();
        }

        Trace.d(TAG, "Suggest through Email.");
    }

    @Override
    public void sideMenuDidSelectReview() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        // Open the app's page in the store.
        Trace.d(TAG, "Write a review.");
        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(marketUri);

        try {
            startActivityForResult(sendIntent, SHARE);
        } catch (ActivityNotFoundException e) {
            Trace.d(TAG, "No store available to review.");
        }

        // Log an event that we've opened the review page.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", "Review");
        Analytics.logEvent("SIDEMENU_SHARE_OPEN", params);
    }

    @Override
    public void sideMenuDidSelectFAQ() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("intent.extra.URL", "http://app.example/help_app");
        intent.putExtra("intent.extra.TITLE", getResources().getString(R.string.settings_faq));
        customStartActivityForResult(intent, -1);
    }

    @Override
    public void sideMenuDidSelectPrivacy() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("intent.extra.URL", "http://app.example/privacy_app");
        intent.putExtra("intent.extra.TITLE", getResources().getString(R.string.settings_privacy));
        customStartActivityForResult(intent, -1);
    }

    @Override
    public void sideMenuDidSelectTerms() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("intent.extra.URL", "http://app.example/tos");
        intent.putExtra("intent.extra.TITLE", getResources().getString(R.string.settings_terms));
        customStartActivityForResult(intent, -1);
    }

    @Override
    public void sideMenuDidSelectContact() {
        // Set the last opened screen to false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(SIDE_MENU_OPEN, false).commit();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                    R.string.settings_contact_email_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + user.userID + " --- " +
                Romeo.getInstance(this).getUserAgent());

        try {
            startActivityForResult(sendIntent, SHARE);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.email_error, Toast.LENGTH_SHORT).show();
        }

        Trace.d(TAG, "Contact us through email.");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Adjust the side menu width.
        adjustSideMenuWidth();

        if (isSideMenuShowing) {
            showSideMenu(true);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (contentFragment instanceof TimelineFragment == false) &&
                isSideMenuShowing == false && isSecondaryViewShowing == false) {
            showSideMenu(true);
        }
        else {
            hideSideMenu(true);
        }

        if (isSecondaryViewShowing == false) {
            hideSecondaryView(true);
        }
        else {
            showSecondaryView(true);
        }
    }

    /**
     * The keyboard events go to timelineFragment, which stays null when the restored content was
     * not a timeline.
     */
    @Override
    public void onKeyboardOpen() {
        super.onKeyboardOpen();

        if (timelineFragment != null) {
            timelineFragment.onKeyboardOpen();
        }
    }

    @Override
    public void onKeyboardClose() {
        super.onKeyboardClose();

        if (timelineFragment != null) {
            timelineFragment.onKeyboardClose();
        }
    }

    /**
     * Reacts to the broadcasts registered in onResume. A header status action refreshes the status
     * bar. For the other actions, an "action" extra equal to USER_UPDATED triggers a user update
     * when there is no partner yet, and then a pairing and login check.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("intent.action.HEADER_STATUS_UPDATED".equalsIgnoreCase(action)) {
                // Update the header status.
                updateHeaderStatus();
            }
            // Notification types
            else if (intent.getExtras().getInt("action") == JulietConfig.USER_UPDATED) {
                User other = user.other;
                if (other == null) {
                    // Update the current user.
                    PollingService service = PollingService.getInstance();
                    if (service != null) {
                        service.updateUser();
                    }
                }

                proceedAfterUpdate();
            }
        }
    }

    /**
     * Holds the per-gesture state that onDown resets: the drag offset applied so far, whether this
     * gesture drags the menu, and whether that choice has been made yet.
     */
    class GestureListener implements GestureDetector.OnGestureListener {

        private int totalOffset = 0;

        private MotionEvent lastEvent = null;

        private boolean isScrolling = false;

        private boolean scrollingDecided = false;

        public boolean isScrolling() {
            return isScrolling;
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            totalOffset = 0;
            isScrolling = false;
            scrollingDecided = false;

            return false;
        }

        /**
         * Called by TimelineGestureDetector on every ACTION_UP. After a drag it settles the menu.
         * If the menu was open, it stays open only when the target is past 3/4 of the width. If it
         * was closed, it opens when the target is past 1/4. With width 930, these thresholds are
         * 697 and 232. It returns whether a drag was in progress.
         */
        public boolean onUp(MotionEvent ev) {
            boolean result = isScrolling;

            // If we've been scrolling, consider whether or not to show the side menu.
            if (isScrolling) {
                // Settle the side menu.
                if (isSideMenuShowing == true) {
                    if (gestureScroller.getFinalX() > SIDEMENU_VIEW_WIDTH * 3 / 4) {
                        showSideMenu(false);
                    }
                    else {
                        hideSideMenu(false);

                        // Log an event that we've swiped the side menu closed.
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("Opened", "No");
                        Analytics.logEvent("TIMELINE_SIDEMENU_SWIPE", parameters);
                    }
                }
                else {
                    // Check if the horizontal movement is past a certain point.
                    if (gestureScroller.getFinalX() > SIDEMENU_VIEW_WIDTH / 4) {
                        // Show the side menu.
                        showSideMenu(false);

                        // Log an event that we've swiped the side menu open.
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("Opened", "Yes");
                        Analytics.logEvent("TIMELINE_SIDEMENU_SWIPE", parameters);
                    }
                    else {
                        hideSideMenu(false);
                    }
                }
            }

            isScrolling = false;
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            boolean result = false;

            if (firstFragment == null) {
               if (isSideMenuShowing == true) {
                    int[] location = new int[2];
                    contentLayout.getLocationInWindow(location);
                    int offsetX = (int)ev.getRawX() - location[0];
                    int offsetY = (int)ev.getRawY() - location[1];

                    if (offsetX >= 0 && offsetY >= 0) {
                        hideSideMenu(false);
                        result = true;
                    }
               }
            }
            else {
                if (isSideMenuShowing == false && secondaryLayout != null &&
                        isSecondaryViewShowing == true &&
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int[] location = new int[2];
                    secondaryLayout.getLocationInWindow(location);
                    location[0] += SHADOW_WIDTH;
                    int offsetX = (int)ev.getRawX() - location[0];
                    int offsetY = (int)ev.getRawY() - location[1];

                    if (offsetX < 0 && offsetY >= 0) {
                        showSideMenu(false);
                        hideSecondaryView();
                        result = true;
                    }
                }
            }

            return result;
        }

        @Override
        public void onShowPress(MotionEvent ev) {
        }

        @Override
        public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX,
                float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
        }

        @Override
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2,
                float distanceX, float distanceY) {
            if (contentFragment instanceof TimelineFragment) {
                ((TimelineFragment)contentFragment).preventSecretViewing = true;
            }

            if (lastEvent == null) {
                lastEvent = ev1;
            }

            // Determine if this scroll is valid.
            if (scrollingDecided == false) {
                int[] location = new int[2];
                contentFragment.getView().getLocationInWindow(location);

                boolean skipDeciding = false;

                // On tablet layouts, landscape with non-timeline content, or portrait with the
                // panel shown, is settled as "no drag" without further checks.
                if (firstFragment != null) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if ((contentFragment instanceof TimelineFragment) == false) {
                            scrollingDecided = true;
                        }
                    }
                    else if (isSecondaryViewShowing == true) {
                        scrollingDecided = true;
                    }
                }

                if (skipDeciding == false && scrollingDecided == false) {
                    // Check that the X coordinate is in a valid range.
                    int offsetX = (int)ev1.getRawX() - location[0];

                    // The gesture must start no more than 25dp left of the content's left edge,
                    // which is -50 px at density 2.
                    if (offsetX >= -25 * getResources().getDisplayMetrics().density) {
                        // If the side menu is already open.
                        if (isSideMenuShowing == true) {
                            isScrolling = true;
                        }
                        else if (isSideMenuShowing == false && ev1.getRawX() > ev2.getRawX()) {
                            // Moving to the left while the side menu is hidden.
                            isScrolling = false;
                        }
                        else if (Math.abs(distanceX) > Math.abs(distanceY) * 1.2) {
                            if (contentFragment instanceof TimelineFragment) {
                                skipDeciding =
                                    ((TimelineFragment)contentFragment).shouldSkipDecidingScrolling(ev1);
                            }

                            if (skipDeciding == false) {
                                isScrolling = true;
                            }
                        }
                    }
                    scrollingDecided = true;
                }

                // Drawing caches are turned on before the layers start moving. The scroller's
                // runnable turns them off once an animation ends and no drag is in progress.
                if (scrollingDecided == true && isScrolling == true) {
                    // Cache the views here before scrolling.
                    sideLayout.setDrawingCacheEnabled(true);
                    contentLayout.setDrawingCacheEnabled(true);
                }
            }

            if (isScrolling == true) {
                // Close all open views as a result of scrolling.
                if (contentFragment instanceof TimelineFragment) {
                    ((TimelineFragment)contentFragment).hideActionMenu();
                }

                // The offset is measured from the gesture's first event, so only the change since
                // the previous call is applied. Moves of 30 and then 45 px apply 30 and then 15.
                int offset = (int)(ev2.getRawX() - ev1.getRawX());
                int difference = offset - totalOffset;

                // Perform the scroll here.
                gestureScroller.scrollX(difference);

                totalOffset += difference;
            }

            return isScrolling;
        }

    }

    /**
     * GestureDetector has no callback for the finger lifting, so ACTION_UP is intercepted here.
     * onUp runs before the normal processing of the same event.
     */
    class TimelineGestureDetector extends GestureDetector {
        public GestureListener gestureListener;

        public TimelineGestureDetector(GestureListener listener) {
            super(TimelineActivity.this, listener);
            gestureListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                onUp(ev);
            }
            return super.onTouchEvent(ev);
        }

        public boolean onUp(MotionEvent ev) {
            return gestureListener.onUp(ev);
        }
    }

    /**
     * Animates a horizontal offset with a smooth interpolator. A Handler runnable polls the
     * Scroller about every 16 ms and applies the position through setOffset. The scheduled flag
     * keeps a single polling loop running.
     */
    class GestureScroller extends Scroller {

        /**
         * Duration in ms of a move one full menu width long. hideSecondaryView also uses it to
         * delay the fragment removal.
         */
        private int fullDuration = 800;

        int RUNNABLE_INTERVAL = 16;

        int lastX = 0;

        int minimum = 0;

        int maximum = Integer.MAX_VALUE;

        boolean scheduled = false;

        Handler handler = new Handler();

        /**
         * Reposts itself before applying the position while the animation is running. On the last
         * tick it applies the exact final X, ends the loop, drops the drawing caches unless a drag
         * continues, and redraws the root view.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                computeScrollOffset();
                if (isFinished() == false) {
                    handler.postDelayed(this, RUNNABLE_INTERVAL);
                }

                int currX;
                if (isFinished() == true) {
                    currX = getFinalX();
                }
                else {
                    currX = getCurrX();
                }

                setOffset(currX);
                lastX = currX;

                if (isFinished() == true) {
                    scheduled = false;

                    if (gestureDetector.gestureListener.isScrolling() == false) {
                        if (side != null) {
                            side.setDrawingCacheEnabled(false);
                        }
                        if (main != null) {
                            main.setDrawingCacheEnabled(false);
                        }
                    }

                    mainView.invalidate();
                }
            }
        };

        private ContentFrameLayout side;

        private ViewGroup main;

        private ContentFrameLayout shadow;

        public GestureScroller(Context context, ContentFrameLayout side, ViewGroup main, ContentFrameLayout shadow) {
            super(context, new SmoothInterpolator());

            this.side = side;
            this.main = main;
            this.shadow = shadow;
        }

        /**
         * Calculates the amount of time needed to cover a specific distance.
         */
        private float computeTimeNeeded(float distance) {
            // Reduces to distance to the power 0.2, so short moves get proportionally more time. A
            // move of half the width gives about 0.871, which is 697 ms at 800 ms. A full width
            // gives 1, which is 800 ms, and zero distance gives 0.
            double distancePast = -1 * Math.pow((-1 * (1 - distance - 1)), 0.2) + 1;
            return (float)(1 - distancePast);
        }

        /**
         * Moves the main layer. For the main scroller, it also sets the menu content alpha to
         * offset / width (465 of 930 gives 0.5), with 1 at or past the width and onClose at 0, and
         * places the shadow's right edge at the content's left edge.
         */
        private void setOffset(int offset) {
            if (main != null) {
                if (main instanceof ContentFrameLayout) {
                    ((ContentFrameLayout)main).setOffsetX(offset);
                }
                else if (main instanceof ContentRelativeLayout) {
                    ((ContentRelativeLayout)main).setOffsetX(offset);
                }
            }

            // Update the side menu.
            if (sideMenuFragment != null && side != null) {
                if (offset == 0) {
                    sideMenuFragment.onClose();
                }
                else if (offset >= SIDEMENU_VIEW_WIDTH) {
                    sideMenuFragment.setContentAlpha(1);
                }
                else if (SIDEMENU_VIEW_WIDTH > 0) {
                    float alpha = offset * 1.0f / SIDEMENU_VIEW_WIDTH;

                    if (alpha > 1) {
                        alpha = 1;
                    }
                    sideMenuFragment.setContentAlpha(alpha);
                }
            }

            // Move the shadow layout
            if (shadow != null) {
                shadow.setOffsetX(offset - shadow.getWidth());
            }

            mainView.invalidate();
        }

        /**
         * Sets both the remembered and the target position without animating or moving any view.
         */
        public void setStart(int start) {
            lastX = start;
            setFinalX(start);
        }

        public void setMinimum(int minimum) {
            this.minimum = minimum;
        }

        /**
         * If the scroller was resting at the old maximum, for example the menu fully open at 930
         * when the new width is 960, it is moved to the new maximum so it stays fully open. The
         * initial maximum is Integer.MAX_VALUE, which a resting offset of 0 never equals.
         */
        public void setMaximum(int maximum) {
            int tempMax = this.maximum;

            this.maximum = maximum;
            if (getFinalX() == tempMax) {
                setOffset(maximum);
                setFinalX(maximum);
            }
        }

        /**
         * Used for drag steps. The move starts from the previous target, not the drawn position,
         * so quick steps add up. The duration grows with the step's share of the menu width: 15 px
         * of 930 gives about 350 ms.
         */
        public void scrollX(int dx) {
            // Determine how long the scroll should take for this distance.
            float length = (float)Math.abs(dx) / SIDEMENU_VIEW_WIDTH;
            int duration = Math.round(computeTimeNeeded(length) * fullDuration);

            startScroll(getFinalX(), getFinalY(), dx, getFinalY(), duration);
        }

        /**
         * When animated, the drawing caches are enabled and the scroll runs from the current
         * target. When immediate, the target and the views are set directly without starting the
         * polling loop.
         */
        public void scrollTo(int finalX, boolean immediate) {
            if (immediate == false) {
                float length = (float)Math.abs(finalX - getFinalX()) / SIDEMENU_VIEW_WIDTH;
                int duration = Math.round(computeTimeNeeded(length) * fullDuration);

                if (side != null) {
                    side.setDrawingCacheEnabled(true);
                }
                if (main != null) {
                    main.setDrawingCacheEnabled(true);
                }

                startScroll(getFinalX(), getFinalY(), finalX - getFinalX(), getFinalY(), duration);
            }
            else {
                setFinalX(finalX);
                setOffset(finalX);
            }
        }

        /**
         * Clamps the end position into the range minimum to maximum. For example, a start of 900
         * with dx 100 and maximum 930 becomes dx 30. The polling loop starts only if it is not
         * already running, with its first tick 1 ms later.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            if (startX + dx > maximum) {
                dx = maximum - startX;
            }

            if (startX + dx < minimum) {
                super.startScroll(startX, startY, minimum - startX, dy, duration);
            }
            else {
                super.startScroll(startX, startY, dx, dy, duration);
            }

            if (scheduled == false) {
                scheduled = true;
                handler.postDelayed(runnable, 1);
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
             // The four-argument form uses 250 ms and goes through the same clamping.
             startScroll(startX, startY, dx, dy, 250);
        }

    }

}
