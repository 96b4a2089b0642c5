package com.mivefen.juliet.fragment;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.Emoticons;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.TwitterManager;
import com.mivefen.juliet.view.ContentFrameLayout;
import com.mivefen.juliet.view.ContentRelativeLayout;
import com.mivefen.juliet.view.SecretView;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import com.actionbarsherlock.view.ContextMenu;
import com.mivefen.juliet.SmoothInterpolator;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.ImageActivity;
import com.mivefen.juliet.activity.ImageSelectActivity;
import com.mivefen.juliet.activity.VideoActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.camera.PictureDescriptor;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.media.VideoUploadIntentService;
import com.mivefen.juliet.core.model.Sticker;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.external.FoursquareManager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Scroller;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
        AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate,
        ActionSheetFragment.ActionSheetFragmentDelegate,
        TutorialSelfieFragment.TutorialSelfieFragmentDelegate,
        TutorialStickerFragment.TutorialStickerFragmentDelegate,
        TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {
    /**
     * Request code passed to the delegate when the user picks a location. onActivityResult expects
     * a mapData extra and an image URI for it, and the adapter's click listener reuses the same
     * code to reopen an existing location item.
     */
    private static final int GET_LOCATION = 8;
    private static final String TAG = "TimelineFragment";
    /**
     * Compose bar controls. plusButton toggles the action menu and plusImage is its icon, which
     * stays rotated 45 degrees while the menu is open. afterTextChanged enables sendButton only
     * while textEdit holds non-blank text. stickerButton switches between the soft keyboard and
     * the sticker popup.
     */
    private ImageButton plusButton, sendButton;
    private ImageView plusImage;
    private ImageView stickerButton;
    /**
     * Both are created on the first showStickerKeyboard call and reused after that. The popup
     * wraps the keyboard view and is resized to the measured soft keyboard height each time it is
     * shown.
     */
    private StickerKeyboardView stickerKeyboardView;
    private PopupWindow stickerPopup;
    /**
     * Shows BadgeManager's count for key 3 while the sticker keyboard is closed.
     * showStickerKeyboard hides it; hideStickerKeyboard, onResume and two broadcasts write the
     * count back and hide the badge again when the count is 0.
     */
    private TextView badge;
    private EditText textEdit;
    private HorizontalScrollView actionMenu;
    /**
     * Overlay state flags. The show and hide methods test these first, so a repeated call returns
     * early. Gesture routing, back handling and wallet placement also read them to decide what a
     * touch or key press should do.
     */
    boolean _isactionMenuShowing = false;
    boolean _isEmojiKeyboardShowing = false;
    boolean _isStickerKeyboardShowing = false;
    /**
     * Set by hideStickerKeyboard and cleared by showStickerKeyboard. The 800 ms fallback inside
     * showStickerKeyboard checks it so a popup the user closed during that wait is not reopened.
     */
    boolean _isStickerKeyboardHidden = false;
    boolean _isWalletShowing = false;
    /**
     * The adapter below fills this list. Its position 0 can be a "load more" or archive notice row
     * instead of a message.
     */
    private ListView timelineList;
    private ContentFrameLayout mainContent;
    /**
     * A transparent layer over the list. Its touch listener consumes events while the side menu or
     * the wallet is open, so list rows cannot be tapped through it.
     */
    private View timelineOverlay;
    private User user;
    private Romeo romeo;
    private Database database;
    private JulietTimelineDelegate delegate;
    private AudioRecordFragment audioRecordFragment;
    private String tempImagePath;
    private WalletView wallet;
    private WalletScroller walletScroller;
    private SecretView secretView;
    /**
     * Global layout listener that waits for the soft keyboard and then sizes the sticker popup to
     * it. The old listener is removed before a new one is installed, and again whenever the
     * sticker keyboard hides or the configuration changes, so a stale listener cannot reopen the
     * popup.
     */
    ViewTreeObserver.OnGlobalLayoutListener observer;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created once per fragment instance. onResume registers it and onPause unregisters it, so
     * broadcasts are handled only while the fragment is resumed.
     */
    private LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();
    private ContentRelativeLayout entireView;
    /**
     * Receives touches from entireView, fakeView, mainContent and dispatchTouchEvent. The wallet
     * gets first chance at each touch before GestureListener decides whether it becomes a wallet
     * drag.
     */
    private WalletGestureDetector gestureDetector;
    private RelativeLayout bottomBar;
    /**
     * Non-null while a tutorial fragment is attached or reattached. shouldPreventBackPressed and
     * shouldSkipDecidingScrolling treat its presence as an open overlay.
     */
    private TutorialFragment tutorialFragment;
    /**
     * Reads timelineLimit, timelineOffset and timelineSelection directly, so changes to those
     * fields take effect on the next getCount or getView call.
     */
    private TimelineAdapter timelineAdapter;
    /**
     * Window sizes for the loaded part of the timeline. updateTimeline and the adapter's
     * older-item loader use the same values 100 and 400 as literals.
     */
    private final int TIMELINE_MINIMUM_WINDOW = 100;
    private final int TIMELINE_INCREMENT = 100;
    private final int TIMELINE_WINDOW = 400;
    /**
     * Number of rows requested on each reload. addItem raises it by one for every locally inserted
     * message so the next reload still includes that message, and the older-item loader grows it
     * in steps of up to 100.
     */
    private int timelineLimit = TIMELINE_MINIMUM_WINDOW;
    /**
     * Count of rows skipped from the newest end of the timeline. 0 means the window ends at the
     * newest message, which is why the text field's focus handler resets it to 0 before reloading.
     */
    private int timelineOffset = 0;
    /**
     * List position to select after the next reload, or -1 for none. updateTimelineInternal
     * applies it and then resets it to -1.
     */
    private int timelineSelection = -1;
    /**
     * Last result of updateKeyboardHeight, in pixels. The sticker popup copies it as its height.
     */
    private int keyboardHeight;
    /**
     * Read from the TIMELINE_TABLET_MODE argument. Only in tablet mode does onResume reload the
     * timeline.
     */
    private boolean tabletMode = false;
    /**
     * True between onResume and onPause. The focus handler only scrolls or reloads the list while
     * it is set.
     */
    private boolean isInTimeline = false;
    /**
     * Set just before fetched rows are posted to the list and cleared 2 seconds after they are
     * applied. While it is set, the older-item loader reschedules itself instead of growing the
     * window.
     */
    private boolean isTimelineLoading = false;
    /**
     * Request codes handled in onActivityResult. didSelectLiveSketch passes the literal 2, which
     * equals SELECT_SKETCH, so a result returned with that code takes the sketch branch.
     */
    public static final int PICTURE = 1;
    public static final int SELECT_SKETCH = 2;
    private static final int TAKE_VIDEO = 4;
    private static final int SELECT_VIDEO = 5;
    public static final int WALLET_PICTURE = 11;
    /**
     * Set at the start of onConfigurationChanged. While it is set, onKeyboardOpen and
     * onKeyboardClose leave the wallet and the sticker pad alone. It is cleared at once, or one
     * second later when the sticker keyboard was open.
     */
    boolean _isChangingOrientation = false;
    /**
     * Guards showActionSheet against stacking a second sheet. The adapter's click listener also
     * ignores taps while it is set.
     */
    boolean _isActionSheetShowing = false;
    /**
     * Set at the end of showTutorialInternal and cleared by hideTutorial and the tutorial cancel
     * or finish callbacks. didSelectSticker takes its tutorial path only while it is set.
     */
    boolean _isTutorialShowing = false;
    /**
     * Makes showTutorial run its checks at most once until onResume sets the flag again. onResume
     * sets it to true when a tutorial fragment already exists.
     */
    boolean _tutorialShown = false;
    /**
     * Wallet geometry in pixels. walletHeight is the offset of the fully open wallet and
     * walletMinOffset the offset of its closed, still-visible strip. actionBarHeight limits where
     * a drag on the closed wallet may start.
     */
    private int walletHeight = 0;
    private int actionBarHeight = 0;
    private int walletMinOffset = 0;
    /**
     * Root view from onCreateView. Popups, the layout observer and the child fragment containers
     * are found or anchored through it, so those calls need onCreateView to have run.
     */
    private View fragmentView = null;
    /**
     * The sheet currently shown, or null. onResume and onActivityResult forward to it, and gesture
     * and back handling defer to it while it is non-null.
     */
    private ActionSheetFragment actionSheetFragment = null;
    /**
     * afterTextChanged sends live status 5 and reschedules this runnable 2 seconds ahead on each
     * edit. When the user stops typing for 2 seconds, the status goes back to 0, but only if it is
     * still 5.
     */
    private final GrandCentralDispatch.Dispatchable typingTimeoutRunnable = new GrandCentralDispatch.Dispatchable() {
        @Override
        public void run() {
            if (TimelineFragment.this.user.status == 5) {
                PollingService.sendLiveStatus(0);
            }
        }
    };
    /**
     * Coalesce reload requests. A call that arrives while a reload is running only sets the
     * backlog flag, and the finishing reload then runs exactly one more pass.
     */
    private boolean updateTimelineBacklog = false;
    private boolean updateTimelineInProgress = false;
    /**
     * Schedules the 200 ms delay before a held secret photo appears, and the 200 ms countdown
     * ticks of SecretRunnable.
     */
    private Handler secretHandler = new Handler();
    /**
     * hideSecretView sets this and showSecretView consumes it once. If the finger lifts before the
     * 200 ms show delay ends, the pending show is dropped. The adapter's touch-down resets it to
     * false before scheduling a new show.
     */
    public boolean preventSecretViewing = false;
    /**
     * Maps an item ID to the time of its last countdown tick in milliseconds. It is created
     * lazily, and an entry is present while a countdown for that item has started and has not been
     * cleared.
     */
    private HashMap<String, Long> secretViewTimerMap = null;
    private String currentContextItemID = null;
    /**
     * -2 means no orientation has been saved. showTutorialInternal saves the current requested
     * orientation before locking the screen, and later code restores it when the value is not -2.
     */
    private int previousSensorSetting = -2;
    /**
     * Latest progress Bundle per item ID, with current and total counts. getView reads it to draw
     * progress text and bars. An entry is dropped when total arrives as -1, when the item reaches
     * state 0, or when it shows a send error.
     */
    private HashMap<String, Bundle> progressBundles = new HashMap<String, Bundle>();

    /**
     * Builds the view and wires it in one pass. It looks up the shared instances, sets up the
     * list, the wallet geometry and gesture routing, then attaches listeners to the four compose
     * controls. After that it handles share arguments (tablet flag, callback URI, shared stream or
     * text), reattaches child fragments and refreshes profile photos. The adapter exists before
     * the share arguments are handled, so textPressed has a list to add a shared message to.
     */
    @Override
    @TargetApi(9)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline_fragment, container, false);
        
        // User, Romeo and Database come from shared getInstance calls. textPressed fetches user
        // and database again if they are still null when it runs.
        user = User.getInstance(getSupportActivity());
        romeo = Romeo.getInstance(getSupportActivity());
        database = Database.getInstance(getSupportActivity());
        localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());

        entireView = (ContentRelativeLayout) view.findViewById(R.id.entireView);
        bottomBar = (RelativeLayout) view.findViewById(R.id.bottomBar);
        stickerButton = (ImageView) view.findViewById(R.id.stickerButton);
        plusButton = (ImageButton) view.findViewById(R.id.plusButton);
        plusImage = (ImageView) view.findViewById(R.id.plusImage);
        badge = (TextView) bottomBar.findViewById(R.id.badge);
        sendButton = (ImageButton) view.findViewById(R.id.sendButton);
        textEdit = (EditText) view.findViewById(R.id.textEdit);
        actionMenu = (HorizontalScrollView) view.findViewById(R.id.actionMenu);
        timelineList = (ListView) view.findViewById(R.id.timelineList);

        // adjust list view to be like a chat
        timelineList.setStackFromBottom(true);
        
        timelineOverlay = view.findViewById(R.id.timelineOverlay);
        secretView = new SecretView(getSupportActivity());
        wallet = (WalletView) view.findViewById(R.id.wallet);
        wallet.setDelegate(this);
        mainContent = (ContentFrameLayout) view.findViewById(R.id.mainContent);
        // The adapter must exist before updateTimeline below, because the reload hands its results
        // to it.
        timelineAdapter = new TimelineAdapter(getSupportActivity());
        timelineList.setAdapter(timelineAdapter);
        timelineList.setVisibility(View.VISIBLE);
        timelineList.setDividerHeight(0);

        // Focus goes to the list. textEdit's focus listener, attached further down, only reacts
        // when textEdit itself gains focus.
        timelineList.requestFocus();

        // First load. timelineLimit starts at 100, so the branch for limits under 100 is skipped
        // and up to 100 rows at offset 0 are fetched.
        updateTimeline(false);

        if (Build.VERSION.SDK_INT >= 9) {
            actionMenu.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // set wallet to the screen height
        DisplayMetrics displaymetrics = getSupportActivity().getResources().getDisplayMetrics();
        // walletHeight is the open offset and also the distance that WalletScroller uses to time
        // its animations. Here it starts from the display width, and onConfigurationChanged
        // recomputes it.
        walletHeight = displaymetrics.widthPixels;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wallet.getLayoutParams();
        // The wallet view itself is as tall as the display. Only its offset decides how much of it
        // shows.
        params.height = displaymetrics.heightPixels;
        wallet.setLayoutParams(params);
        
        // get height of action bar
        TypedValue tv = new TypedValue();
        // If the theme has no action bar size, actionBarHeight stays 0 and GestureListener's
        // drag-start band shrinks to mainContent's top.
        if (getSupportActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displaymetrics);
        }

        // define the 'sticky' portion of the wallet
        walletMinOffset = (int) ((float) 54.0 * getSupportActivity().getResources().getDisplayMetrics().density);
        // walletMinOffset is 54 dp, for example 108 px at density 2. On a 1280 px tall display at
        // density 2, the last two span values are 1280 - 240 = 1040 and 1280 - 160 = 1120.
        wallet.setMovementSpan(walletMinOffset, walletHeight, (int) (displaymetrics.heightPixels - 120.0f * displaymetrics.density), (int) (displaymetrics.heightPixels - 80.0f * displaymetrics.density));

        // set initial offset
        wallet.setOffset(walletMinOffset);
        
        // Every touch listener below forwards to this detector, so wallet drags can start from the
        // content area, the fake view or the root.
        gestureDetector = new WalletGestureDetector(new GestureListener());
        walletScroller = new WalletScroller(getSupportActivity());
        walletScroller.setMinimum(walletMinOffset);
        // The scroller clamps every target between the closed strip and 80 dp above the bottom of
        // the display, as its startScroll override shows.
        walletScroller.setMaximum((int) (displaymetrics.heightPixels - 80.0f * displaymetrics.density));
        // An immediate jump places mainContent at offset 0 and the wallet at its closed strip
        // before the first frame.
        walletScroller.scrollTo(walletMinOffset, true);
        
        entireView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        view.findViewById(R.id.fakeView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

        // delay laying out the plus menu
        GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    // Runs one second after view creation. It appends the eight action buttons to
                    // actionMenu; showActionMenu works before then but shows an empty strip.
                    prepareAdditionMenu();
                }
            }, 1000);

        // set on tap listener to capture any clicks 
        timelineOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the list underneath sees nothing while the
                // side menu or the wallet is open.
                boolean prevent = false;
                Activity activity = getSupportActivity();

                if (activity != null && activity instanceof TimelineActivity) {
                    prevent = ((TimelineActivity) activity).isSideMenuShowing;
                }

                if (!prevent) {
                    prevent = _isWalletShowing;
                }

                return prevent;
            }
        });
        
        // Touches on the content area go to the wallet detector first. The click listener below
        // still fires for plain taps that the detector does not consume.
        mainContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        mainContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the content area closes the action menu and both keyboards.
                    hideActionMenu();
                    if (isKeyboardShowing()) {
                        hideKeyboard();
                    }
                }
            });
        actionMenu.setOnTouchListener(new View.OnTouchListener() {
                private float oldScrollX;
	            @Override
	            public boolean onTouch(View view, MotionEvent event) {
	                // Logs a swipe on finger-up only when the strip moved more than 20 px since
	                // the last logged position. Returning false leaves scrolling to the
	                // HorizontalScrollView.
	                if(event.getAction() == MotionEvent.ACTION_UP && Math.abs(actionMenu.getScrollX() - oldScrollX) > 20) {
	                    Analytics.logEvent("TIMELINE_ACTION_MENU_SWIPE");
	                    oldScrollX = actionMenu.getScrollX();
	                }
                    return false;
                }
            });

        // Tapping a row dismisses the keyboards.
        timelineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard();
                }
            });

        // check view touches for secret mode
        timelineList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Holding a secret photo shows it; lifting the finger or cancelling the touch
                    // anywhere over the list hides it again. The listener consumes every list
                    // touch while the secret view is up, so the list does not scroll underneath
                    // it.
                    if (secretView.isShowing() && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                        // hide the secret view when it is released
                        hideSecretView(secretView.getItem());
                    }

                    return secretView.isShowing();
                }
            });
        
        // Keeps the compose bar above the list and the wallet. The empty click listener makes the
        // bar clickable, so taps on its background are consumed instead of reaching views behind
        // it.
        bottomBar.bringToFront();
        bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        // The plus button toggles the action menu, which logs its open or closed state to
        // analytics.
        plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleActionMenu();
                }
            });
        
        sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send reads the raw text; textPressed trims it and ignores blank input.
                    String message = textEdit.getText().toString();
                    textPressed(message);
                }
            });
        
        stickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideActionMenu();
                    // When the sticker pad is open, the soft keyboard is requested first and the
                    // pad is hidden 300 ms later. Hiding it first would leave the screen without
                    // any keyboard for a moment. When the pad is closed, the wallet closes
                    // immediately before the pad opens.
                    if(_isStickerKeyboardShowing) {
                        showKeyboard();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideStickerKeyboard();
                            }
                        }, 300);
                    }
                    else {
                        hideWallet(true);
                        toggleStickerKeyboard();
                    }
                }
            });
        
        // On gaining focus the delegate is told editing started and the list jumps to the newest
        // message.
        textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (delegate != null) {
                            delegate.timelineDidStartEditing();
                        }

                        if (isInTimeline) {
                            // When the window already ends at the newest row, scrolling is enough.
                            // Otherwise the window is moved back to offset 0 and the list reloads
                            // with timelineLimit selected, the last position.
                            if (timelineOffset == 0) {
                                scrollToBottom();
                            } else {
                                timelineOffset = 0;
                                timelineSelection = timelineLimit;

                                updateTimelineInternal();
                            }
                        }
                        // Focus on the text field means the soft keyboard is coming, so the
                        // sticker pad is removed 300 ms later.
                        if(_isStickerKeyboardShowing)  new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideStickerKeyboard();
                                    }
                                }, 300);
                    }
                }
            });
        
        textEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Trace.d(TAG, "TextEdit click " + isKeyboardShowing());
                    // A tap while no keyboard is up starts editing. A tap while the sticker pad is
                    // up swaps it for the soft keyboard after 300 ms.
                    if (!isKeyboardShowing()) {
                        if (delegate != null) {
                            delegate.timelineDidStartEditing();
                        }

                        scrollToBottom();
                        hideWallet(true);
                    } else if (_isStickerKeyboardShowing) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideStickerKeyboard();
                            }
                        }, 300);
                    }
                }
            });
        
        // Grows the compose bar one text line at a time, up to four lines, and reports live status
        // while text is present.
        textEdit.addTextChangedListener(new TextWatcher() {
	            // Line count captured in beforeTextChanged; a resize happens only when the edit
	            // changed the line count.
	            private int numLinesBeforeChange = -1;
                private int currentUINumLines = 1;
                private int MAX_UI_LINES = 4;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    numLinesBeforeChange = textEdit.getLineCount();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Converts emoticon codes to images in place, limited to the characters this
                    // edit touched. It casts the editable text to SpannableStringBuilder.
                    Emoticons.stringToEmoticonString(getSupportActivity(), (SpannableStringBuilder) s, start, count, true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int lineCount = textEdit.getLineCount();

                    if (lineCount > MAX_UI_LINES) {
                        lineCount = MAX_UI_LINES;
                    }

                    // Example: bar height 120 px, line height 40 px, one line shown. The padding
                    // is 120 - 40 = 80, and a third line gives 80 + 3 × 40 = 200 px. Lines beyond
                    // the fourth keep the bar at its four-line height.
                    if (lineCount != numLinesBeforeChange) {
                        if (lineCount != currentUINumLines) {
                            // resize the bottom bar to fit the text
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                            int lineHeight = textEdit.getLineHeight();

                            int padding = params.height - (currentUINumLines * lineHeight);
                            int newHeight = padding + (lineCount * lineHeight);

                            params.height = newHeight;
                            bottomBar.setLayoutParams(params);

                            currentUINumLines = lineCount;
                        }
                    }

                    // Whitespace-only text counts as empty. Each non-empty edit re-arms the 2
                    // second status reset, so status 5 holds while the user keeps typing.
                    if ((s.toString().trim()).length()>0) {
                        sendButton.setEnabled(true);
                        PollingService.sendLiveStatus(5);
                        
                        GrandCentralDispatch.cancelAllBackground(typingTimeoutRunnable);
                        GrandCentralDispatch.runInBackgroundHighDelayed(typingTimeoutRunnable, 2000);
                    } else {
                        // Clearing the text resets status 5 at once instead of waiting for the
                        // timeout.
                        sendButton.setEnabled(false);
                        if (user.status == 5) {
                            PollingService.sendLiveStatus(0);
                        }
                    }
                }
            });
        textEdit.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                    // Done, Go, Next and Send all send the message. Returning false lets the
                    // default IME handling continue.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND) {
                        String message = textEdit.getText().toString();
                        textPressed(message);
                    }
                    return false;
                }
            });

        // A second watcher that handles the enter-to-send setting.
        textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // With enter_to_send on, every newline is removed and the rest is sent.
                    // textPressed then clears the field, and that empty change does not come back
                    // here because it holds no newline.
                    if(s.toString().contains("\n")) {
                        Object enterToSend = user.getSettings("enter_to_send");

                        if (enterToSend != null && (Boolean) enterToSend) {
                            String message = s.toString().replaceAll("\n", "");
                            textPressed(message);
                        }
                    }
                }
            });

        // Arguments are logged, then read in a fixed order: tablet flag, callback URI, and at most
        // one of a shared stream or shared text.
        bottomBar.setVisibility(View.VISIBLE);
        Trace.d(TAG,"On Create View ");
        Bundle extras = getArguments();

        if (extras != null) {
	        for (String key : extras.keySet()) {
	            Object value = extras.get(key);
	            Trace.d(TAG,String.format("Bundle extra %s, %s", key,value));
	        }

            if (extras.containsKey(TIMELINE_TABLET_MODE)) {
                tabletMode = extras.getBoolean(TIMELINE_TABLET_MODE);
            }
            if (extras.containsKey(TIMELINE_URI)) {
                Uri data = extras.getParcelable(TIMELINE_URI);
                if (data != null) {
                    // A URI argument is handed to TwitterManager.handleCallback and not used
                    // elsewhere in this file.
                    TwitterManager.getInstance(getSupportActivity()).handleCallback(data);
                }
            }
            // Shared content is classified by MIME type. The content resolver is asked first, and
            // the file extension in the URI is the fallback.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Object value = extras.get(Intent.EXTRA_STREAM);
                
                Uri uri = (Uri) value;
                String mimeType = getSupportActivity().getContentResolver().getType(uri);

                if (mimeType == null) {
                    // fall back to the file extension
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    if (extension != null) {
                        mimeType = mime.getMimeTypeFromExtension(extension);
                    }
                }

                Trace.d(TAG,String.format("The content type is %s",mimeType));
                // Text types send the encoded URI path as a message, except vCard content, which
                // gets a "not shareable" toast.
                if (mimeType != null && mimeType.startsWith("text/")) {
                    String extension = mime.getExtensionFromMimeType(mimeType);
                    String encoded = ((Uri) value).getEncodedPath();

                    if ("vcf".equalsIgnoreCase(extension)) {
                        Toast.makeText(getSupportActivity(), R.string.content_not_shareable, Toast.LENGTH_LONG).show();
                    } else {
                        if (encoded != null && ((Object) encoded) instanceof String) {
                            textPressed(encoded);
                        }
                    }
                } else if (mimeType != null && mimeType.startsWith("image/")) {
                    // Shared images go to the delegate as a PICTURE request carrying the image URI
                    // and closeIfRejected.
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("photoUri", uri);
                    dataIntent.putExtra("closeIfRejected", true);

                    if (delegate != null) {
                        delegate.timelineDidSelectPhoto(dataIntent, PICTURE);
                    }

                } else {
                    Toast.makeText(getSupportActivity(), R.string.content_not_shareable, Toast.LENGTH_LONG).show();
                }
                // Removing the handled extras from the arguments keeps a later onCreateView on the
                // same arguments from sharing the content a second time.
                getArguments().remove(Intent.EXTRA_STREAM);
                getArguments().remove(Intent.EXTRA_TEXT);
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                // Plain shared text is sent as a message directly, then removed from the arguments
                // for the same reason.
                Object value = extras.get(Intent.EXTRA_TEXT);
                if (value != null && ((Object) value) instanceof String) {
                    value = (String) value;
                    textPressed((String) value);
                }
                getArguments().remove(Intent.EXTRA_TEXT);
            } 
        }
        
        // Child fragments restored by the fragment manager lose their delegate, so existing ones
        // are reconnected to this fragment here.
        audioRecordFragment = (AudioRecordFragment) getFragmentManager().findFragmentById(R.id.audioRecordFragment);
        if (audioRecordFragment != null) {
            audioRecordFragment.setDelegate(this);
        }
        tutorialFragment = (TutorialFragment) getFragmentManager().findFragmentById(R.id.tutorialFragment);
        if (tutorialFragment != null) {
            tutorialFragment.setDelegate(this);
        }
                    
        // refresh profile photo
        MediaHelper.refreshProfilePhoto(getSupportActivity(), user, false, true);
        // The partner's photo is refreshed only when a partner User exists.
        if (user.other != null) {
            MediaHelper.refreshProfilePhoto(getSupportActivity(), user.other, false, true);
        }

        MediaHelper.refreshWalletPhoto(getSupportActivity(), user, false);

        // set fragment view
        fragmentView = view;

        // A tutorial may have locked the orientation earlier; a recreated view restores the
        // orientation saved before that.
        if (previousSensorSetting != -2) {
            // reset orientation
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }

        return view;
    }

    public static final String TIMELINE_TABLET_MODE = "tabletMode";
    public static final String TIMELINE_URI = "uri";

	/*
	 * 
	 * Intercept Touch events for Wallet
	 */

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returns the gesture detector's verdict, so whoever forwards touches here learns whether
		// the wallet handled the event.
		boolean result = gestureDetector.onTouchEvent(ev);
		return result;
	}

	/**
	 * When the soft keyboard closes, the sticker pad closes too, except during a rotation, where
	 * the keyboard closes only briefly. The tutorial is restarted so it can reposition itself.
	 */
	@Override
	public void onKeyboardClose() {
		super.onKeyboardClose();
		// we shouldn't hide sticker pad when just changing orientation
		if (!_isChangingOrientation) {
			hideStickerKeyboard();
		}

		if (tutorialFragment != null) {
			tutorialFragment.tutorialRestart();
		}
	}

	/**
	 * Opening the soft keyboard snaps the wallet shut without animation, except during a rotation.
	 */
	@Override
	public void onKeyboardOpen() {
		super.onKeyboardOpen();
		// we shouldn't hide Wallet when just changing orientation
		if (!_isChangingOrientation) {
			hideWallet(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action sheet fragment is resumed along with this fragment.
		if (actionSheetFragment != null)
			actionSheetFragment.onResume();

		isInTimeline = true;

		// register for timeline broadcasts
		IntentFilter filter = new IntentFilter();
		// Actions this fragment reacts to while resumed. LocalBroadcastReceiver also has branches
		// for actions not listed here, which it only handles if they arrive under one of these.
		filter.addAction("com.mivefen.juliet.action.TIMELINE_UPDATED");
		filter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
		filter.addAction("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
		filter.addAction("com.mivefen.juliet.item_updates");
		filter.addAction("com.mivefen.juliet.sticker_updates");
		filter.addAction("com.mivefen.juliet.progress_updates");
		filter.addAction("intent.action.BADGE_STORE_UPDATED");
		localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);

		// update enabled for send button
		Editable editable = textEdit.getText();
		// Here the send button follows the raw length, including whitespace; afterTextChanged
		// applies the trimmed rule on the next edit.
		sendButton.setEnabled(editable.length() > 0);

		Analytics.startTimedEvent("TIMELINE_START");

		// Only tablet mode reloads on every resume.
		if (tabletMode)
			updateTimeline(false);

		wallet.updateViewWithUser();
		wallet.updateViewWithLocation();

		// Resume-time maintenance runs in this order: sticker upgrade, a delayed scan for missing
		// media, then deletion of items older than the archive setting.
		database.upgradeStickersIfNeeded();

		downloadMediaItemsIfNotDownloaded();

		archiveItemsIfNeeded();

		// The badge is refreshed only while the sticker pad is closed, because showing the pad
		// hides the badge.
		if (_isStickerKeyboardShowing == false) {
			int count = BadgeManager.getInstance(getSupportActivity())
					.getBadgeCount(3);

			badge.setText(String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}

		// If a tutorial fragment is already attached, showTutorial will not start another one on
		// this resume.
		_tutorialShown = tutorialFragment == null ? false : true;
	}

	/**
	 * Two seconds after the call, scans the items from getTimelineItems(1) from last to first and
	 * starts a download for each one whose local file is missing. Videos are checked at file kind
	 * 3 and everything else at kind 0.
	 */
	public void downloadMediaItemsIfNotDownloaded() {
		GrandCentralDispatch.runInBackgroundHighDelayed(new Dispatchable() {

			@Override
			public void run() {
				ArrayList<TimelineItem> selectedItems = database
						.getTimelineItems(1);

				for (int i = selectedItems.size() - 1; i >= 0; i--) {
					TimelineItem item = selectedItems.get(i);
					boolean isVideo = "video".equalsIgnoreCase(item.mediaType);
					String filePathForItemId = MediaHelper
							.getFilePathForItemId(
									getSupportActivity(),
									item.itemId,
									isVideo ? 3 : 0);

					File file = new File(filePathForItemId);

					if (!file.exists()) {
						MediaHelper.downloadTimelineItem(
								getSupportActivity(), item.itemId, false, false);
					}

				}

			}
		}, 2000);
	}

	/**
	 * The archive setting is a number of seconds. Example: 604800 deletes every item older than
	 * now minus 604800000 ms, then reloads. A value of 0 or a missing setting leaves the timeline
	 * untouched.
	 */
	public void archiveItemsIfNeeded() {
		User user = User.getInstance(getSupportActivity());
		Object archive = user.getSettings("archive");
		if (archive != null) {
			// The stored setting must be an Integer for this cast to succeed.
			long v = (Integer) archive;
			if (v != 0) {
				long currentTime = System.currentTimeMillis() - (v * 1000);
				romeo.deleteTimelineItemsBefore(currentTime);
				updateTimeline(false);
			}
		}
	}

	/**
	 * Benchmark helper queued with runInBackgroundLow. It inflates row 10 once, rebinds it 50000
	 * times and logs the elapsed milliseconds. The outer loop runs only for p = 10.
	 */
	public void test() {
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {

			@Override
			public void run() {
				int counts = 50000;
				int sc = 10;

				for (int p = sc; p < 11; p++) {
					Trace.d("TimelineFragment", "Time to Start experiment");
					View view = timelineAdapter.getView(p, null, null);
					long start = System.currentTimeMillis();
					if (view != null) {
						for (int i = 0; i < counts; i++) {
							timelineAdapter.getView(p, view, null);
						}
					}

					long end = System.currentTimeMillis();
					Trace.d("TimelineFragment", "Time to End experiment " + p
							+ ", " + (end - start));
				}
			}
		});
	}

	// Pause
	@Override
	public void onPause() {
		super.onPause();

		// On pause the fragment leaves the timeline state, stops audio playback, stops listening
		// for broadcasts, closes the keyboard and tutorial, and closes analytics timing.
		isInTimeline = false;

		JulietAudioManager.reset();

		// unregister broadcasts
		if (localBroadcastManager == null) {
			// Fetched again if onCreateView never assigned it, because unregisterReceiver needs an
			// instance.
			localBroadcastManager = LocalBroadcastManager
					.getInstance(getSupportActivity());
		}
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver);

		// if the user invoked pause (ie. audio recording) hide the wallet
		if (((BaseActivity) getSupportActivity()).userInvokedPause) {
			// The wallet is closed only when the pause was started by the user, for example by
			// opening audio recording.
			hideWallet(true);
		}
		hideKeyboard();
		hideTutorial();

		Analytics.endTimedEvent("TIMELINE_START");
		Analytics.logEvent("TIMELINE_FINISH");
	}

	/**
	 * The sticker popup is dismissed before the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (_isStickerKeyboardShowing == true) {
			hideStickerKeyboard();
		}

		super.onDestroy();
	}

	// getTitle
	@Override
	public String getTitle() {
		// Requires a paired partner, because user.other is dereferenced without a check.
		return user.other.name;
	}

	/**
	 * The keyboard hide request is posted first; the delegate call is posted after it, so the
	 * store opens after the keyboard has been asked to close.
	 */
	@Override
	public void didSelectStickerStore() {
		hideKeyboard();

		timelineList.post(new Runnable() {
			@Override
			public void run() {
				if (TimelineFragment.this.delegate != null) {
					TimelineFragment.this.delegate.timelineDidSelectStickerStore();
				}
			}
		});
	}

	/*
	 * 
	 * Sticker pager
	 */
	@Override
	public void didSelectStickerPack(final int packId) {
		// Same ordering as didSelectStickerStore: hide the keyboards, then post the delegate call.
		hideKeyboard();

		timelineList.post(new Runnable() {
			@Override
			public void run() {
				if (TimelineFragment.this.delegate != null) {
					TimelineFragment.this.delegate
							.timelineDidSelectStickerPack(packId);
				}
			}
		});
	}

	/**
	 * Sends a sticker as a JSON text body of the form {"pack":packId,"sticker":stickerId}. The row
	 * appears at once through addItem. During the sticker tutorial, the send is held back and run
	 * as part of a timed sequence.
	 */
	@Override
	public void didSelectSticker(final int packId, final int stickerId) {
		String lastItemId = database.getTimelineLastItemId();

		// New IDs are derived from the newest stored ID, so two messages created before either is
		// stored can receive the same ID.
		String genItemId = JulietUtilities.getGeneratedItemID(lastItemId);

		final TimelineItem item = new TimelineItem();
		item.itemId = genItemId;
		item.eventType = "sticker";
		// If the JSON cannot be built, the text is left empty and the message is still sent.
		try {
			JSONObject obj = new JSONObject();
			obj.put("pack", packId);
			obj.put("sticker", stickerId);
			item.text = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			item.text = "";
		}
		item.from = user.userID;
		item.timestamp = System.currentTimeMillis();
		item.state = 3;

		// Adds the row immediately at the newest end; MessageSenderRunnable stores it in the
		// database later.
		timelineAdapter.addItem(item);
		timelineAdapter.notifyDataSetChanged();

		// Tutorial path. The tutorial is marked finished ("t":"sticker","s":"f") and the
		// TutorialDone preference is set immediately; the visible steps follow on a timer.
		if (_isTutorialShowing == true
				&& tutorialFragment instanceof TutorialStickerFragment) {
			final TutorialStickerFragment tutorialStickerFragment = (TutorialStickerFragment) tutorialFragment;
			tutorialStickerFragment.tutorialStickerSelected(packId, stickerId);
			try {
				JSONObject _tutorialSettings;
				_tutorialSettings = new JSONObject();
				_tutorialSettings.put("t", "sticker");
				_tutorialSettings.put("s", "f");
				user.putSettings("tut", _tutorialSettings);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Two seconds after the sticker is chosen, the tutorial hides. Counted from that
			// moment, the sticker overlay hides at +350 ms, the keyboard at +550 ms, the plus
			// button pulses at +1400 ms and the action menu opens at +1800 ms. The sticker is sent
			// at the start of this step.
			GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {

				@Override
				public void run() {
					if (tutorialStickerFragment != null) {
						tutorialStickerFragment.tutorialHide();
					}

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {
									if (stickerKeyboardView != null) {
										stickerKeyboardView
												.hideStickerMenuOverlay(false);
									}
								}
							}, 350);

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {
									hideKeyboard();
								}
							}, 550);

					GrandCentralDispatch
							.runInBackgroundHigh(new MessageSenderRunnable(
									item, null));

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {

									// The pulse scales the plus button and its icon to 1.5 over 75
									// ms; the listener then scales them back to 1 over another 75
									// ms.
									AnimatorSet set = new AnimatorSet();
									set.playTogether(
											ObjectAnimator.ofFloat(plusImage,
													"scaleX", 1f, 1.5f),
											ObjectAnimator.ofFloat(plusButton,
													"scaleX", 1f, 1.5f),
											ObjectAnimator.ofFloat(plusImage,
													"scaleY", 1f, 1.5f),
											ObjectAnimator.ofFloat(plusButton,
													"scaleY", 1f, 1.5f));
									set.setDuration(75).start();

									set.addListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(
												Animator arg0) {
										}

										@Override
										public void onAnimationRepeat(
												Animator arg0) {
										}

										@Override
										public void onAnimationEnd(Animator arg0) {
											AnimatorSet set = new AnimatorSet();
											set.playTogether(
													ObjectAnimator.ofFloat(
															plusImage, "scaleX",
															1.5f, 1f),
													ObjectAnimator.ofFloat(
															plusButton,
															"scaleX", 1.5f, 1f),
													ObjectAnimator.ofFloat(
															plusImage, "scaleY",
															1.5f, 1f),
													ObjectAnimator.ofFloat(
															plusButton,
															"scaleY", 1.5f, 1f));
											set.setDuration(75).start();
										}

										@Override
										public void onAnimationCancel(
												Animator arg0) {
										}
									});

								}
							}, 1400);

					GrandCentralDispatch.runOnUiThreadDelayed(
							new Dispatchable() {

								@Override
								public void run() {
									showActionMenu();
								}
							}, 1800);
				}
			}, 2000);

			PreferenceManager.getDefaultSharedPreferences(getSupportActivity())
					.edit().putBoolean("TutorialDone", true).commit();

		} else {
			// Outside the tutorial, the sticker is sent right away.
			GrandCentralDispatch
					.runInBackgroundHigh(new MessageSenderRunnable(item, null));
		}
	}

	/*
	 * 
	 * Emoji keyboard
	 */
	@Override
	public void didSelectEmoji(CharSequence emoji) {
		// Inserts the emoji at the cursor, replacing any selected text.
		textEdit.getText().replace(textEdit.getSelectionStart(),
				textEdit.getSelectionEnd(), emoji);
	}

	@Override
	public void didSelectEmoticon(CharSequence emoji) {
		textEdit.getText().replace(textEdit.getSelectionStart(),
				textEdit.getSelectionEnd(), emoji);
	}

	@Override
	public void didSelectBackspace() {
		// Sends a DEL key down and up pair, so deletion follows the EditText's own key handling
		// instead of editing the text directly.
		textEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL));
		textEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_DEL));
	}

	/*
	 * 
	 * Keyboard support
	 */
	public void getLocationInWindow(int[] location) {
		entireView.getLocationInWindow(location);
	}

	/*
	 * 
	 * Timeline
	 */
	public void updateTimeline(boolean scrollToBottom) {
		// Prepares the window fields, then reloads. With scrollToBottom, the window is reset to
		// offset 0 and the last position is selected. The limit is set from the table size only
		// when it has fallen below 100.
		int size = database.getTimelineSize();

		if (scrollToBottom) {
			// Example: size 50 gives min(50, 400) = 50, raised to 100. Size 250 stays 250. Size
			// 900 is capped at 400.
			if (timelineLimit < 100) {
				timelineLimit = Math.min(size, 400);
				timelineLimit = Math.max(timelineLimit, 100);
			}

			timelineOffset = 0;
			timelineSelection = timelineLimit;
		} else {
			// Without scrolling, a limit below 100 becomes the rows left after the offset, kept
			// within 0 to 100. Example: size 60 and offset 0 give 60. A limit of 100 or more is
			// kept as it is.
			if (timelineLimit < 100) {
				timelineLimit = size - timelineOffset;
				if (timelineLimit > 100)
					timelineLimit = 100;
				if (timelineLimit < 0)
					timelineLimit = 0;
			}
		}

		updateTimelineInternal();
	}

	/**
	 * Loads timelineLimit rows at timelineOffset through runInBackgroundHigh, acknowledges the
	 * newest message from the partner, and posts the rows to the adapter with runOnUiThread. The
	 * method is synchronized with the completion block, so at most one load runs at a time.
	 */
	private synchronized void updateTimelineInternal() {
		// A request that arrives during a load is remembered rather than queued, so any number of
		// calls during one load cause a single extra reload.
		if (updateTimelineInProgress) {
			updateTimelineBacklog = true;
			return;
		}

		updateTimelineInProgress = true;
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
			@Override
			public void run() {
				String lastId = null;

				ArrayList<TimelineItem> items = database.getTimelineItems(0,
						timelineLimit, timelineOffset);
				int count = database.getTimelineSize();

				Trace.d("TimelineFragment", "The retrieved count is "
						+ items.size() + ", " + database.getTimelineSize());

				// Rows come newest first, so the first row not sent by this user is the newest
				// message from the partner.
				if (items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						TimelineItem item = items.get(i);
						if (item != null && item.from != null
								&& !(item.from.equalsIgnoreCase(user.userID))) {
							lastId = item.itemId;
							break;
						}
					}
				}

				if (lastId != null) {
					String userLastId = user.lastAck;
					// IDs are compared as strings. An ack is sent when there is no previous ack,
					// or when this ID sorts after the last one and does not contain "null".
					if (userLastId == null || (lastId.compareTo(userLastId) > 0 && !lastId.contains("null"))) {
						updateTimelineAck(lastId);
					}
				}

				// Marks loading before the rows reach the list, so the older-item loader waits
				// until 2 seconds after they are applied.
				isTimelineLoading = true;

				final ArrayList<TimelineItem> finalItems = items;
				final int finalCount = count;

				GrandCentralDispatch.runOnUiThread(new Dispatchable() {
					@Override
					public void run() {
						// The user object is read again here so a logout during the load empties
						// the list instead of showing stale rows.
						User user = User.getInstance(getSupportActivity());
						if (!user.isLoggedIn()) {
							timelineAdapter.changeData(
									new ArrayList<TimelineItem>(), 0);
							timelineAdapter.notifyDataSetChanged();
						} else {
							if (timelineAdapter != null && finalItems != null) {
								// Timeline notifications are cleared and the loading flag dropped
								// 2 seconds after the data is applied.
								GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
									@Override
									public void run() {
										Core.getNotificationManager()
												.clearTimelineNotifications(getSupportActivity());
										isTimelineLoading = false;
									};
								}, 2000);

								timelineAdapter.changeData(finalItems,
										finalCount);
								timelineAdapter.notifyDataSetChanged();
								// A timeline with at least one row may start the first-use
								// tutorial.
								if (finalCount > 0)
									showTutorial();

								// The selection is applied immediately and again in a posted
								// runnable, after the list has processed the data change. Only
								// then is it reset to -1.
								if (timelineSelection != -1)
									timelineList.setSelection(timelineSelection);

								if (timelineSelection != -1) {
									timelineList.post(new Runnable() {
										@Override
										public void run() {
											timelineList
													.setSelection(timelineSelection);
											timelineSelection = -1;
										}
									});
								}
							}
						}

						// Releases the in-progress flag under the same lock as the method. A
						// pending backlog starts one more reload, which reads the window fields as
						// they are at that moment.
						synchronized (TimelineFragment.this) {
							updateTimelineInProgress = false;
							if (updateTimelineBacklog) {
								updateTimelineBacklog = false;
								updateTimelineInternal();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * The acknowledgement is sent through runInBackgroundLow so the load does not wait for the
	 * network.
	 */
	private void updateTimelineAck(final String lastId) {
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			@Override
			public void run() {
				romeo.timelineAck(lastId);
			}
		});
	}

	/**
	 * Jumps to position timelineLimit, then smooth-scrolls to the end of the list. When the list
	 * is still empty, it scrolls toward timelineLimit instead.
	 */
	private void scrollToBottom() {
		timelineList.setSelection(timelineLimit);

		if (timelineList.getCount() > 0) {
			timelineList.smoothScrollToPosition(timelineList.getCount());
		} else {
			timelineList.smoothScrollToPosition(timelineLimit);
		}
	}

	/**
	 * Builds the eight action buttons in a fixed order: photo, audio, location, sketch, nudge,
	 * thumbkiss, video, live sketch. Each is 70 dp wide with 5 dp padding.
	 * tutorialShowcaseDidSelectActionMenu scrolls to a button by this index.
	 */
	public void prepareAdditionMenu() {
		int menuWidth = (int) (70 * getSupportActivity().getResources().getDisplayMetrics().density);
		int padding = 0;
		LinearLayout scrollLayout = new LinearLayout(getSupportActivity());
		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuWidth, RelativeLayout.LayoutParams.FILL_PARENT);
		
		ImageView imageView;
		
		for (int i = 0; i < 8; i++) {
			imageView = new ImageView(getSupportActivity());
			
			padding = (int) (5 * getSupportActivity().getResources().getDisplayMetrics().density);
			imageView.setPadding(padding, padding, padding, padding);
			
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(menuWidth, RelativeLayout.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(params2);
			
			switch (i) {
			case 0:
				imageView.setImageResource(R.drawable.additional_menu_photo);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectPhoto(false);
					}
				});
				break;
			case 1:
				imageView.setImageResource(R.drawable.additional_menu_audio);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectAudio();
					}
				});
				break;
			case 2:
				imageView.setImageResource(R.drawable.additional_menu_location);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectLocation();
					}
				});
				break;
			
			case 3:
				imageView.setImageResource(R.drawable.additional_menu_sketch);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectSketch();
					}
				});
				break;
			case 4:
				imageView.setImageResource(R.drawable.additional_menu_nudge);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectNudge();
					}
				});
				break;
			case 5:
				imageView.setImageResource(R.drawable.additional_menu_thumbkiss);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectThumbkiss();
					}
				});
				break;
			
			case 6:
				imageView.setImageResource(R.drawable.additional_menu_video);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectVideo();
					}
				});
				break;
			case 7:
				imageView.setImageResource(R.drawable.additional_menu_live_sketching);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						didSelectLiveSketch();
					}
				});
				break;
			
			}
			
			scrollLayout.addView(imageView);
		}
		
		// The whole strip goes into actionMenu as a single child.
		actionMenu.addView(scrollLayout);
	}
	
	/**
	 * Opens the wallet with an animation after hiding the keyboards. wallet.onOpen fires only on
	 * the closed-to-open change, although the scroll is issued on every call.
	 */
	public void showWallet() {
		if (isKeyboardShowing()) {
			hideKeyboard();
		}
		// Change the offset to show the wallet.
		walletScroller.scrollTo(walletHeight, false);
		// Repeat calls, such as the re-anchoring in showActionMenu, only move the wallet and do
		// not fire onOpen again.
		if (!_isWalletShowing) { // First time showing, so let the wallet know.
			wallet.onOpen();
		}
		_isWalletShowing = true;
	}
	
	/**
	 * Pass true to jump without animation, as the keyboard and rotation paths do. onClose fires
	 * only when the wallet was open.
	 */
	public void hideWallet(boolean justnow) {
		// Change the offset to hide the wallet
		walletScroller.scrollTo(walletMinOffset, justnow);
		if (_isWalletShowing) { // The wallet is showing, so let the wallet know
			wallet.onClose();
		}
		_isWalletShowing = false;
	}
	
	public void toggleWallet() {
		if (_isWalletShowing) {
			hideWallet(false);
		} else {
			showWallet();
		}
	}
	
	/**
	 * Rotates the plus icon to 45 degrees and keeps it there through setFillAfter. The menu slides
	 * in from the right, and the wallet is moved to its current target again because adjustBottom
	 * changes its bottom edge.
	 */
	public void showActionMenu() {
		if (!_isactionMenuShowing) {
			if (delegate != null) {
				delegate.timelineDidOpenActionMenu();
			}
			
			RotateAnimation r = new RotateAnimation(0.0f, 45.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration((long) 200);
			r.setFillEnabled(true);
			r.setFillAfter(true);
			
			plusImage.startAnimation(r);
			
			actionMenu.setVisibility(View.VISIBLE);
			
			// Jumping to x = 1000 and smooth-scrolling back to 0 makes the buttons slide in from
			// the right.
			actionMenu.scrollTo(1000, 0);
			actionMenu.smoothScrollTo(0, 0);
			_isactionMenuShowing = true;
			
			// Tells the wallet the menu now occupies the bottom.
			wallet.adjustBottom(true);
			
			// Re-applies the current wallet state so the wallet follows its new bottom edge.
			if (_isWalletShowing) {
				showWallet();
			} else {
				hideWallet(true);
			}
		}
	}
	
	/**
	 * Reverses showActionMenu. INVISIBLE rather than GONE keeps the strip's space in the layout.
	 */
	public void hideActionMenu() {
		if (_isactionMenuShowing) {
			RotateAnimation r = new RotateAnimation(45.0f, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration((long) 200);
			r.setFillEnabled(true);
			r.setFillAfter(true);
			
			plusImage.startAnimation(r);
			
			actionMenu.setVisibility(View.INVISIBLE);
			actionMenu.scrollTo(1000, 0);
			_isactionMenuShowing = false;
			
			wallet.adjustBottom(false);
			
			if (_isWalletShowing) {
				showWallet();
			} else {
				hideWallet(true);
			}
		}
	}
	
	/**
	 * Logs Opened = Yes or No after toggling.
	 */
	public void toggleActionMenu() {
		if (_isactionMenuShowing) {
			hideActionMenu();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Opened", "No");
			Analytics.logEvent("TIMELINE_ACTION_MENU_BUTTON", params);
		} else {
			showActionMenu();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Opened", "Yes");
			Analytics.logEvent("TIMELINE_ACTION_MENU_BUTTON", params);
		}
		
	}
	
	/**
	 * Inserts or updates an outgoing image item, reloads scrolled to the bottom, and queues the
	 * upload. It does nothing unless the user is logged in and paired; a null itemId shows an
	 * upload error dialog instead.
	 */
	public void handlePhotoWithPath(final String itemId, final String path, final boolean secret, final int timeLimit, final int width,
			final int height, final String meta, final String format) {
		if (user.isLoggedIn() && user.isPaired()) {
			if (itemId != null) {
				Trace.d("TimelineFragment", "The selected image path is " + itemId);
				
				// do processing stuff with the image in the background,
				// default type
				GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
					
					@Override
					public void run() {
						try {
							TimelineItem item = new TimelineItem();
							item.itemId = itemId;
							item.eventType = "media";
							item.mediaType = "image";
							item.mediaWidth = width;
							item.mediaHeight = height;
							item.isSecret = secret;
							// The time limit is in seconds. -2 gives expiration state 3 and -1
							// gives state 4. Any other value gives state 0 with the time converted
							// to ms, for example 10 becoming 10000.
							if (timeLimit == -2) {
								item.secretExpirationState = 3;
							} else if (timeLimit == -1) {
								item.secretExpirationState = 4;
							} else {
								item.secretExpirationState = 0;
								item.secretExpiration = timeLimit * 1000; // turn to
																			// milliseconds
							}
							item.from = user.userID;
							item.file = path;
							item.timestamp = System.currentTimeMillis();
							item.state = 3;
							item.text = meta;
							
							// An existing row with the same ID is updated instead of duplicated.
							TimelineItem currentItem = database.getTimelineItem(itemId);
							if (currentItem == null) {
								database.insertTimelineItem(item);
							} else {
								database.updateTimelineItem(item);
							}
							
							updateTimeline(true);
							
							Trace.d("TimelineFragment", "Sending picture... " + itemId);
							
							// The format string goes to the sender, which otherwise uploads as
							// jpeg.
							Bundle bundle = new Bundle();
							bundle.putString("format", format);
							
							GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, bundle));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// A null ID means no item could be created, so the user sees an error instead.
				AlertDialog.Builder failBuilder = new AlertDialog.Builder(getSupportActivity());
				failBuilder.setTitle(R.string.photo);
				failBuilder.setMessage(R.string.photo_upload_error);
				failBuilder.setPositiveButton(R.string.ok, null);
				AlertDialog dialog = failBuilder.create();
				dialog.show();
			}
		}
	}
	
	/**
	 * Shows a secret item full screen while it is held. A pending show is dropped if the finger
	 * already lifted. For the partner's timed items, the countdown starts on the first show and is
	 * not restarted on later presses.
	 */
	public void showSecretView(TimelineItem itemToLoad) {
		if (preventSecretViewing) {
			preventSecretViewing = false;
			return;
		}
		
		// Only secret items qualify: a non-zero expiration state, or state 0 with time left.
		if (!secretView.isShowing() && (itemToLoad.secretExpirationState != 0 || itemToLoad.secretExpiration > 0)) {
			// Layout params for placing the secret view over the activity
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			// The overlay is added directly to the WindowManager as an application panel, anchored
			// to the top.
			p.gravity = Gravity.TOP;
			p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			p.token = secretView.getWindowToken();
			
			// Add the view to the window manager
			WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
			mWindowManager.addView(secretView, p);
			
			// Tell the view to show the item in secret mode
			secretView.show(itemToLoad);
			
			// The timer map is created lazily.
			if (secretViewTimerMap == null)
				secretViewTimerMap = new HashMap<String, Long>();
			
			Trace.d("TimelineFragment", "Secret View Timer Map size " + secretViewTimerMap.size());
			
			long dismissAmount = 0;
			// Only timed photos from the partner count down. A map value of 0 or no entry means no
			// countdown has started, so one SecretRunnable is scheduled and the start time
			// recorded.
			if (!itemToLoad.from.equalsIgnoreCase(user.userID) && itemToLoad.secretExpirationState == 0) {
				dismissAmount = (secretViewTimerMap.containsKey(itemToLoad.itemId) ? secretViewTimerMap.get(itemToLoad.itemId) : 0);
				if (dismissAmount == 0) {
					secretHandler.postDelayed(new SecretRunnable(itemToLoad), 200);
					secretViewTimerMap.put(itemToLoad.itemId, System.currentTimeMillis());
				}
			}
		}
	}
	
	/**
	 * Removes the overlay when it shows this item, or any item when item is null. For the
	 * partner's photos, it expires a view-once item on release, and a timed item once its time has
	 * reached 0.
	 */
	public void hideSecretView(TimelineItem item) {
		// Blocks a show still waiting out its 200 ms delay.
		preventSecretViewing = true;
		if (secretView.isShowing() && secretView.getItem() != null) {
			// Operator precedence makes this true when item is null or when the shown item has the
			// same ID.
			if (item != null && secretView.getItem().itemId.equals(item.itemId) || item == null) {
				// Hide the secret view
				secretView.hide();
				
				// Remove the secret view from the window manager
				WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				mWindowManager.removeView(secretView);
			}
		}
		
		if (secretViewTimerMap == null)
			secretViewTimerMap = new HashMap<String, Long>();
		
		// Photos sent by this user never expire from here.
		if (item != null && !item.from.equalsIgnoreCase(user.userID)) {
			if (item.secretExpirationState == 4) {
				secretViewTimerMap.remove(item.itemId);
				expireItem(item);
			}
			// A timed photo expires only after SecretRunnable has counted it down to 0; releasing
			// it earlier keeps the remaining time.
			if (item.secretExpirationState == 0 && item.secretExpiration <= 0) {
				secretViewTimerMap.remove(item.itemId);
				expireItem(item);
			}
		}
	}
	
	/**
	 * Marks the item expired locally first (state 2, with the time in seconds) and reloads, so the
	 * row shows as expired at once. The server call follows through runInBackgroundLow. On success
	 * the state becomes 1 and the cached files <id>, <id>.mp4 and <id>.mp4thumb are deleted.
	 */
	public void expireItem(final TimelineItem item) {
		// Mark the item as expired locally before telling the server
		long expireTS = new Date().getTime() / 1000;
		// The adapter draws states 1 and 2 the same way, as expired.
		database.updateSecretExpirationState(2, item.itemId);
		database.updateExpired(expireTS, item.itemId);
		updateTimeline(false);
		
		GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
			
			@Override
			public void run() {
				boolean expired = false;
				
				JulietResponse response = romeo.expireEvent(item.itemId);
				if (response.didSucceed()) {
					database.updateSecretExpirationState(1, item.itemId);
					expired = true;
				}
				
				if (expired) {
					// remove the cached media files
					String baseFolderPath = getSupportActivity().getFilesDir() + File.separator + item.itemId;
					String baseFolderVideoPath = baseFolderPath + ".mp4";
					String baseFolderVideoPathThumbPath = baseFolderVideoPath + "thumb";
					File deletedFile = new File(baseFolderPath);
					File deletedVideoFile = new File(baseFolderVideoPath);
					File deletedThumbVideoFile = new File(baseFolderVideoPathThumbPath);
					
					if (deletedFile.exists()) {
						deletedFile.delete();
					}
					if (deletedVideoFile.exists()) {
						deletedVideoFile.delete();
					}
					if (deletedThumbVideoFile.exists()) {
						deletedThumbVideoFile.delete();
					}
				}
			}
		});
	}
	
	/**
	 * The delegate receives all requests to open other screens. Most of them are skipped while it
	 * is null.
	 */
	public void setDelegate(JulietTimelineDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Sends a text message: trims it, ignores blank text, adds the row immediately, queues the
	 * send and clears the field. It does nothing unless the user is logged in and paired.
	 */
	public void textPressed(String text) {
		
		// Fetched here in case this runs before onCreateView assigned it.
		if (user == null) {
			user = User.getInstance(getSupportActivity());
		}
		if (user.isLoggedIn() && user.isPaired()) {
			hideActionMenu();
			// Trimming means a message made only of spaces or newlines is never sent.
			text = text.trim();
			if (text != null && !text.equalsIgnoreCase("")) {
				if (database == null)
					database = Database.getInstance(getSupportActivity());
				
				String lastItemID = database.getTimelineLastItemId();
				String genItemID = JulietUtilities.getGeneratedItemID(lastItemID);
				
				TimelineItem item = new TimelineItem();
				item.itemId = genItemID;
				item.eventType = "text";
				item.text = text;
				item.from = user.userID;
				item.timestamp = System.currentTimeMillis();
				item.state = 3;
				
				// The row appears immediately. MessageSenderRunnable stores it and later swaps it
				// for the server's copy.
				timelineAdapter.addItem(item);
				timelineAdapter.notifyDataSetChanged();
				
				GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, null));
				
				// Clearing the field runs both text watchers again with empty text, which disables
				// send and resets the live status.
				textEdit.setText("");
			}
		}
	}
	
	/**
	 * The flag is passed as pictureShowTutorial so the photo screen can show its tutorial variant.
	 */
	public void didSelectPhoto(boolean tutorial) {
		hideActionMenu();
		Trace.d("TimelineFragment", "Photo pressed.");
		if (delegate != null) {
			Intent i = new Intent();
			i.putExtra("pictureShowTutorial", tutorial);
			delegate.timelineDidSelectPhoto(i, PICTURE);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_PHOTO");
	}
	
	/**
	 * Offers gallery or camera when the device has a camera, and opens the gallery directly when
	 * it does not.
	 */
	public void didSelectVideo() {
		hideActionMenu();
		boolean hasCamera = true;
		
		PackageManager pm = getSupportActivity().getPackageManager();
		
		// A device without a camera skips the dialog and opens the gallery picker.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			hasCamera = false;
		}
		
		if (hasCamera) {
			final CharSequence[] items = { getSupportActivity().getResources().getString(R.string.select_from_gallery),
					getSupportActivity().getResources().getString(R.string.timeline_video_option_camera) };
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
			builder.setTitle(R.string.video);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Item 0 of the dialog is the gallery and item 1 is the camera, matching the
					// order of the items array.
					if (item == 0) {
						///////gallery
						Intent intent = new Intent();
						intent.setType("video/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						
						if (delegate != null) {
							delegate.timelineDidSelectVideoGallery(
									Intent.createChooser(intent, getSupportActivity().getResources().getString(R.string.video)),
									SELECT_VIDEO);
						}
					} else if (item == 1) {
						///////Camera
						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						
						// The camera intent is limited to 16 MiB, the same 16777216 bytes that the
						// gallery branch of onActivityResult checks.
						intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 16L); // 16MB
						// The output path is kept in tempImagePath so the TAKE_VIDEO branch can
						// find the file when the camera returns no data.
						tempImagePath = getSupportActivity().getExternalFilesDir(null).getAbsolutePath()
								+ File.separator
								+ "tempVideo.mp4";
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempImagePath)));
						if (delegate != null) {
							delegate.timelineDidSelectVideoCamera(intent, TAKE_VIDEO);
						}
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			///////just gallery, because no camera
			Intent intent = new Intent();
			// The no-camera path builds the same gallery chooser as dialog item 0.
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			
			if (delegate != null) {
				delegate.timelineDidSelectVideoGallery(
						Intent.createChooser(intent, getSupportActivity().getResources().getString(R.string.video)),
						SELECT_VIDEO);
			}
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_VIDEO");
	}
	
	/**
	 * Stops any playing audio and closes the keyboards before the recorder opens. The recorder is
	 * added in a posted runnable, after the focus change.
	 */
	public void didSelectAudio() {
		hideActionMenu();
		hideKeyboard();
		
		JulietAudioManager.reset();
		
		timelineList.requestFocus();
		timelineList.post(new Runnable() {
			
			@Override
			public void run() {
				showAudioInput();
			}
		});
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_AUDIO");
	}
	
	/**
	 * Sketch screens return through SELECT_SKETCH.
	 */
	public void didSelectSketch() {
		hideActionMenu();
		
		if (delegate != null) {
			delegate.timelineDidSelectSketch(new Intent(), SELECT_SKETCH);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_SKETCH");
	}
	
	/**
	 * A nudge has no content. It is added to the list, scrolled into view and sent at once.
	 */
	public void didSelectNudge() {
		hideActionMenu();
		
		String lastItemID = database.getTimelineLastItemId();
		String genItemID = JulietUtilities.getGeneratedItemID(lastItemID);
		TimelineItem item = new TimelineItem();
		item.itemId = genItemID;
		item.eventType = "nudge";
		item.from = user.userID;
		item.timestamp = System.currentTimeMillis();
		item.state = 3;
		
		timelineAdapter.addItem(item);
		timelineAdapter.notifyDataSetChanged();
		
		if (timelineList != null) {
			scrollToBottom();
		}
		
		GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, null));
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_NUDGE");
	}
	
	/**
	 * Thumbkiss is passed to the delegate without a request code.
	 */
	public void didSelectThumbkiss() {
		hideActionMenu();
		
		if (delegate != null) {
			delegate.timelineDidSelectThumbkiss(new Intent());
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_THUMBKISS");
	}
	
	public void didSelectLocation() {
		hideActionMenu();
		hideKeyboard();
		
		Intent i = new Intent();
		// Placeholder coordinates
		i.putExtra("lat", 100.0f);
		i.putExtra("long", 100.0f);
		if (delegate != null) {
			delegate.timelineDidSelectLocation(i, GET_LOCATION);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_LOCATION");
	}
	
	/**
	 * Uses request code 2, the same value as SELECT_SKETCH.
	 */
	public void didSelectLiveSketch() {
		hideActionMenu();
		if (delegate != null) {
			delegate.timelineDidSelectLiveSketch(new Intent(), 2);
		}
		
		Analytics.logEvent("TIMELINE_ACTION_MENU_LIVESKETCH");
	}

    /**
     * Handles results from the photo, wallet photo, sketch, video and location screens. Each
     * branch builds a TimelineItem, stores it, reloads scrolled to the bottom and queues the send.
     * Results other than RESULT_OK are ignored, apart from being forwarded to the action sheet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Trace.d("TimelineFragment", "On Activity Result " + requestCode);

        // The action sheet sees every result first, whatever its code.
        if (actionSheetFragment != null) {
            actionSheetFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK) {

            ((BaseActivity) getSupportActivity()).grantPasscodeAccess();

            // A photo is sent only when the descriptor exists and its file is on disk; anything
            // else is dropped without a message.
            if (requestCode == PICTURE) {
                PictureDescriptor pictureDescriptor = null;
                if (data != null) {
                    pictureDescriptor = (PictureDescriptor) data.getParcelableExtra("pictureDescriptor");
                }

                // The descriptor's path must point at an existing file, since handlePhotoWithPath
                // stores it as the item's file.
                boolean imageExists = pictureDescriptor != null && new File(pictureDescriptor.getPath()).exists();
                if (pictureDescriptor != null && imageExists) {
                    final PictureDescriptor pictureDescriptorCopy = pictureDescriptor;

                    // The ID is generated here, queued with runInBackgroundLow, so the newest
                    // stored ID is read close to the insert.
                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        public void run() {
                            String lastItemID = database.getTimelineLastItemId();
                            String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);
                            // A time limit of -2 means self-destruct is off
                            handlePhotoWithPath(generatedItemId, pictureDescriptorCopy.getPath(),
                                    pictureDescriptorCopy.isSecret(), pictureDescriptorCopy.isDestructEnabled() ? pictureDescriptorCopy.getDestructTimeLimit() : -2,
                                    pictureDescriptorCopy.getWidth(), pictureDescriptorCopy.getHeight(),
                                    pictureDescriptorCopy.getMeta(), pictureDescriptorCopy.getFormat());
                        }
                    });
                }

            } else if (requestCode == WALLET_PICTURE) {
                // Replaces the wallet photo: a progress dialog shows while the image is scaled,
                // written and uploaded, and an alert appears if any step fails.
                PictureDescriptor pictureDescriptor = null;
                if (data != null) {
                    pictureDescriptor = (PictureDescriptor) data.getParcelableExtra("pictureDescriptor");
                }

                Bundle bundle = new Bundle();
                bundle.putString("message", getResources().getString(R.string.settings_wallet_photo_updating));
                getSupportActivity().showDialog(0, bundle);

                final PictureDescriptor pictureDescriptorCopy = pictureDescriptor;

                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    public void run() {
                        try {
                            User user = User.getInstance(getSupportActivity());

                            // The image is scaled for a 500 dp target, for example 1000 px at
                            // density 2. The source file is deleted once the bitmap is in memory.
                            int size = (int) (500 * (getResources().getDisplayMetrics().density));
                            Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), Uri.fromFile(new File(pictureDescriptorCopy.getPath())), size);
                            new File(pictureDescriptorCopy.getPath()).delete();

                            // The first seven characters of the returned URI string are dropped to
                            // get the path handed to writeBitmapToFile.
                            String imagePath = MediaHelper.getFileUriForUserWalletPicture(getSupportActivity(),
                                    user.userID).substring(7);

                            String writtenImagePath = JulietUtilities.writeBitmapToFile(getSupportActivity(), bitmap, imagePath);
                            bitmap.recycle();

                            // A failed upload is turned into an exception so it reaches the same
                            // error dialog as a null descriptor or a failed write.
                            JulietResponse response = Romeo.getInstance(getSupportActivity()).sendWalletPhoto(writtenImagePath);
                            if (!response.didSucceed()) {
                                throw new Exception(response.getErrorMessage());
                            }

                        } catch (final Exception e) {
                            // The alert is posted through the root view so it is built on the
                            // view's thread, 50 ms after the failure.
                            fragmentView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                                    builder.setTitle(R.string.wallet_photo);
                                    builder.setMessage(R.string.wallet_photo_change_error);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                }
                            }, 50);

                            e.printStackTrace();
                        } finally {
                            // The progress dialog is removed whether the upload succeeded or
                            // failed. The check assumes the host activity is a TimelineActivity.
                            if (((TimelineActivity) getSupportActivity()).currentDialog != null
                                    && ((TimelineActivity) getSupportActivity()).currentDialog.isShowing()) {
                                getSupportActivity().removeDialog(0);
                            }
                        }
                    }
                });

            } else if (requestCode == SELECT_SKETCH) {
                // The sketch comes back as a file URI. Its path is used directly as the item's
                // file.
                Uri selectedSquiggleUri = data.getData();
                Trace.d("TimelineFragment", "The selected squiggle is " + selectedSquiggleUri.getPath());
                final String squigglePath = selectedSquiggleUri.getPath();

                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        /* Insert the message immediately into the timeline. */
                        String lastItemID = database.getTimelineLastItemId();
                        String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                        // The sketch is decoded at up to 720 px and drawn over a white background
                        // of the same size. The result only supplies the width and height sent
                        // with the item.
                        Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), selectedSquiggleUri, 720);

                        Bitmap bg = bitmap;
                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            // A bitmap without a reported config falls back to RGB_565 for the
                            // background copy.
                            Bitmap.Config config = bitmap.getConfig();
                            if (config == null) {
                                config = Bitmap.Config.RGB_565;
                            }
                            bg = Bitmap.createBitmap(width, height, config);
                            if (bg != null) {
                                bg.eraseColor(0xffffffff);

                                Canvas canvas = new Canvas(bg);
                                canvas.drawBitmap(bitmap, 0, 0, null);
                            } else {
                                bg = bitmap;
                            }

                        }

                        File cacheDir = getSupportActivity().getFilesDir();

                        /* Save the image to our private directory. */
                        String cachePath = cacheDir.getAbsolutePath() + File.separator + generatedItemId;
                        try {
                            // A copy is saved under the files directory with the generated ID as
                            // its name, while the item keeps pointing at squigglePath.
                            JulietUtilities.copyFile(squigglePath, cachePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        TimelineItem timelineItem = new TimelineItem();
                        timelineItem.itemId = generatedItemId;
                        timelineItem.eventType = "media";
                        timelineItem.mediaType = "image";

                        if (bg != null) {
                            timelineItem.mediaWidth = bg.getWidth();
                            timelineItem.mediaHeight = bg.getHeight();
                        }

                        timelineItem.from = user.userID;

                        timelineItem.file = squigglePath;
                        timelineItem.timestamp = System.currentTimeMillis();
                        timelineItem.state = 3;

                        try {
                            database.insertTimelineItem(timelineItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateTimeline(true);

                        Bundle bundle = new Bundle();
                        // Sketches are uploaded as png.
                        bundle.putString("format", "png");
                        GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, bundle));
                    }
                });
            } else if (requestCode == SELECT_VIDEO) {
                // Gallery video. A file over 16 MiB or a path that does not end in .mp4 is refused
                // with a dialog. A null path passes both checks.
                Uri selectedVideoUri = data.getData();
                final String selectedVideoPath = JulietUtilities.getPath(getSupportActivity(), selectedVideoUri);

                boolean videoIsTooBig = selectedVideoPath != null && new File(selectedVideoPath).length() > 16777216L;
                boolean videoHasInvalidFormat = selectedVideoPath != null && !selectedVideoPath.endsWith(".mp4");

                if (videoIsTooBig) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                    builder.setTitle(R.string.video);
                    builder.setMessage(R.string.timeline_video_large_not_supported);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                } else if (videoHasInvalidFormat) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                    builder.setTitle(R.string.video);
                    builder.setMessage(R.string.timeline_video_format_not_supported);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                } else {
                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            
                            /* Insert the message immediately into the timeline. */
                            String lastItemID = database.getTimelineLastItemId();
                            String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                            String bitmapPath = null;
                            try {
                                // The thumbnail is written as PNG to <id>.mp4thumb in the files
                                // directory, the name that expireItem and DeleteListener also
                                // delete.
                                bitmapPath = getSupportActivity().getFilesDir() + File.separator + generatedItemId + ".mp4thumb";
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(selectedVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                                if (thumb != null) {
                                    FileOutputStream fos = new FileOutputStream(bitmapPath);
                                    thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            /* Determine the media length of the file. */
                            int mediaLength = 0;
                            // The duration is rounded up to whole seconds, so 12345 ms becomes 13.
                            // Any failure leaves 0.
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            try {
                                mediaMetadataRetriever.setDataSource(selectedVideoPath);
                                long duration = Long
                                        .parseLong(mediaMetadataRetriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                mediaLength = (int) Math.ceil(duration / 1e3);
                            } catch (Exception e) {
                                /* Do nothing. */
                            } finally {
                                try {
                                    mediaMetadataRetriever.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // When the metadata gives no duration, the MediaStore duration column
                            // for the picked URI is tried next.
                            if (mediaLength == 0) {
                                Cursor cursor = null;
                                try {
                                    cursor = MediaStore.Video.query(getSupportActivity().getContentResolver(),
                                            selectedVideoUri, new String[]{MediaStore.Video.VideoColumns.DURATION});
                                    cursor.moveToFirst();
                                    long duration = cursor.getInt(cursor
                                            .getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                                    mediaLength = (int) Math.ceil(duration / 1e3);
                                } catch (Exception e) {
                                    /* Do nothing. */
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }

                            TimelineItem timelineItem = new TimelineItem();
                            timelineItem.itemId = generatedItemId;
                            timelineItem.eventType = "media";
                            timelineItem.mediaType = "video";
                            timelineItem.mediaLength = mediaLength;
                            timelineItem.file = selectedVideoPath;
                            timelineItem.from = user.userID;
                            timelineItem.timestamp = System.currentTimeMillis();
                            timelineItem.state = 3;

                            try {
                                database.insertTimelineItem(timelineItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The row is stored before the send is queued; the sender hands video
                            // items to VideoUploadIntentService by ID.
                            updateTimeline(true);

                            Trace.d("TimelineFragment", "Sending video...");

                            Bundle bundle = new Bundle();
                            bundle.putString("thumb", bitmapPath);
                            GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, null));
                        }
                    });
                }
                Trace.d("TimelineFragment", "Video was selected " + selectedVideoPath);
            } else if (requestCode == TAKE_VIDEO) {
                // Camera video. With result data, the file comes from the returned URI through an
                // asset descriptor. Without it, the temporary output path chosen in didSelectVideo
                // is used.
                String filePath = null;
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Trace.d("TimelineFragment", "Video was taken " + key);
                        }
                    } else {
                        Trace.d("TimelineFragment", "Bundle is null");
                    }
                    Trace.d("TimelineFragment", "Data is " + data.getData());
                    Trace.d("TimelineFragment", "File path is " + JulietUtilities.getPath(getSupportActivity(), data.getData()));
                } else {
                    // Rebuilt if the field was lost, for example after the fragment was recreated
                    // while the camera was open.
                    if (tempImagePath == null) {
                        tempImagePath = getSupportActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator
                                + "tempVideo.mp4";
                    }
                    filePath = tempImagePath;
                }

                AssetFileDescriptor assetFileDescriptor = null;
                try {
                    if (data != null) {
                        assetFileDescriptor = getSupportActivity().getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                        filePath = JulietUtilities.getPath(getSupportActivity(), data.getData());
                    }

                    final AssetFileDescriptor assetFileDescriptorCopy = assetFileDescriptor;
                    final String filePathCopy = filePath;
                    // Runs through runInBackgroundLow. It reads the duration, shows 5/100
                    // progress, stores the item, writes a thumbnail, queues the send, and then
                    // copies the video into <id>.mp4 in the files directory.
                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        @SuppressLint("NewApi")
                        public void run() {
                            String lastItemID = database.getTimelineLastItemId();
                            String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                            /* Save the File. */
                            File cacheDir = getSupportActivity().getFilesDir();
                            File videoFile = new File(cacheDir.getAbsolutePath() + File.separator + generatedItemId + ".mp4");

                            /* Determine the media length of the file. */
                            int mediaLength = 0;
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            try {
                                mediaMetadataRetriever.setDataSource(filePathCopy);
                                long duration = Long
                                        .parseLong(mediaMetadataRetriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                mediaLength = (int) Math.ceil(duration / 1e3);
                            } catch (Exception e) {
                                /* Do nothing. */
                            } finally {
                                try {
                                    mediaMetadataRetriever.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            TimelineItem timelineItem = new TimelineItem();
                            timelineItem.itemId = generatedItemId;
                            timelineItem.eventType = "media";
                            timelineItem.mediaType = "video";

                            timelineItem.mediaLength = mediaLength;

                            timelineItem.from = user.userID;
                            timelineItem.file = filePathCopy;
                            timelineItem.timestamp = System.currentTimeMillis();
                            timelineItem.state = 3;

                            Bundle bundle = null;
                            String bitmapPath = null;
                            try {
                                bitmapPath = getSupportActivity().getFilesDir() + File.separator + generatedItemId
                                        + ".mp4thumb";
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePathCopy, MediaStore.Images.Thumbnails.MINI_KIND);

                                // Seeds the progress display at 5 of 100 so the row shows progress
                                // before any upload report arrives.
                                GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                                    @Override
                                    public void run() {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("itemID", generatedItemId);
                                        bundle.putInt("current", 5);
                                        bundle.putInt("total", 100);
                                        updateProgressBundles(bundle);
                                    }
                                });

                                database.insertTimelineItem(timelineItem);
                                updateTimeline(true);

                                Trace.d("TimelineFragment", "Sending video...");

                                // Without a thumbnail the bundle carries a null thumb path.
                                if (thumb != null) {
                                    FileOutputStream fos = new FileOutputStream(videoFile.getAbsolutePath() + "thumb");
                                    thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } else {
                                    bitmapPath = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The send is queued before the byte copy below starts.
                            bundle = new Bundle();
                            bundle.putString("thumb", bitmapPath);
                            GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, bundle));

                            FileInputStream fis = null;
                            FileOutputStream fos = null;
                            try {
                                if (assetFileDescriptorCopy != null) {
                                    fis = assetFileDescriptorCopy.createInputStream();
                                } else {
                                    fis = new FileInputStream(new File(tempImagePath));
                                }
                                fos = new FileOutputStream(videoFile);

                                // Copies in 2048-byte chunks and flushes each time more than 20480
                                // bytes have been written since the last flush. Both streams are
                                // closed in finally, even when the copy fails.
                                byte[] buffer = new byte[2048];
                                int length = 0, total = 0;
                                while ((length = fis.read(buffer)) > 0) {
                                    total += length;
                                    fos.write(buffer, 0, length);

                                    if (total > 10 * 2048) {
                                        fos.flush();
                                        total = 0;
                                    }
                                }

                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (fis != null) {
                                        fis.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == GET_LOCATION) {
                // Location results carry mapData as an extra and a rendered map image as the data
                // URI; either being absent would throw here.
                Bundle extras = data.getExtras();
                final String mapData = extras.getString("mapData");
                Trace.d("TimelineFragment", "The map data is " + mapData);

                Uri selectedImageUri = data.getData();
                final String selectedImagePath = selectedImageUri.getPath();
                Trace.d("TimelineFragment", "The selected image path is " + selectedImagePath);
                final Uri selectedImageUriCopy = selectedImageUri;

                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        /* Insert the message immediately into the timeline. */
                        String lastItemID = database.getTimelineLastItemId();
                        String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                        // The map image is decoded at up to 720 px only to record its width and
                        // height.
                        Bitmap imageBitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), selectedImageUriCopy, 720);

                        File cacheDir = getSupportActivity().getFilesDir();

                        /* Save the image to our private directory. */
                        String cachePath = cacheDir.getAbsolutePath() + File.separator + generatedItemId;
                        File temp = new File(cachePath);
                        File file = new File(selectedImagePath);

                        // The picked image is renamed into the files directory under the generated
                        // ID, which is where the adapter loads location previews from.
                        file.renameTo(temp);

                        TimelineItem timelineItem = new TimelineItem();
                        timelineItem.itemId = generatedItemId;
                        timelineItem.eventType = "location";

                        if (imageBitmap != null) {
                            timelineItem.mediaWidth = imageBitmap.getWidth();
                            timelineItem.mediaHeight = imageBitmap.getHeight();
                        }
                        timelineItem.from = user.userID;
                        timelineItem.file = cachePath;
                        timelineItem.timestamp = System.currentTimeMillis();
                        timelineItem.mapData = mapData;
                        timelineItem.state = 3;

                        try {
                            database.insertTimelineItem(timelineItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateTimeline(true);

                        Trace.d("TimelineFragment", "Sending location...");
                        GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, null));
                    }
                });
            }
        }
    }

    /**
     * A long press on a row view opens the action sheet instead of a menu. The item ID comes from
     * the view's tag, either the ID string itself or a ViewHolder. Pair events and IDs missing
     * from the database are ignored.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        Object contextObject = v.getTag();
        String itemID = null;
        if (contextObject instanceof String) {
            itemID = (String) contextObject;
        } else if (contextObject instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) contextObject;
            itemID = viewHolder.id;
        }

        if (itemID != null) {
            TimelineItem item = database.getTimelineItem(itemID);

            if (item == null) {
                Trace.d("TimelineFragment", "No such message for context");
            } else if ("pair".equalsIgnoreCase(item.eventType)) {
                /* Nothing. */
            } else {
                showActionSheet(itemID);
            }
        }
    }

    /**
     * Recomputes the wallet geometry for the new display size and re-applies the wallet's open or
     * closed state. It also hides any secret view and removes the keyboard layout observer.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Suppresses the keyboard open and close side effects while the rotation settles.
        _isChangingOrientation = true;

        hideSecretView(null);

        if (walletScroller != null) {
            // recalculate wallet height and boundaries
            DisplayMetrics displayMetrics = getSupportActivity().getResources().getDisplayMetrics();
            // The open height is capped at 80 dp above the bottom. Example: 1280 x 720 landscape
            // at density 2 gives min(1280, 720 - 160) = 560.
            walletHeight = (int) Math.min(displayMetrics.widthPixels,
                    displayMetrics.heightPixels - (80 * displayMetrics.density));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wallet.getLayoutParams();
            params.height = displayMetrics.heightPixels;
            wallet.setLayoutParams(params);

            walletScroller.setMinimum(walletMinOffset);
            // setMaximum moves a wallet resting at the old maximum to the new one.
            walletScroller.setMaximum((int) (displayMetrics.heightPixels - (80 * displayMetrics.density)));
            wallet.adjustBottom(_isactionMenuShowing);
            wallet.setMovementSpan(walletMinOffset, walletHeight,
                    (int) (displayMetrics.heightPixels - (120 * displayMetrics.density)),
                    (int) (displayMetrics.heightPixels - (80 * displayMetrics.density)));
        }

        // closed and re-opened...
        if (_isWalletShowing) {
            // Re-applies the wallet state against the new limits; hideWallet(true) jumps without
            // animation.
            showWallet();
        } else {
            hideWallet(true);
        }

        if (observer != null) {
            fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
        }

        // An open sticker pad is redrawn for the new configuration. The orientation flag stays set
        // for one more second while the keyboard closes.
        if (_isStickerKeyboardShowing) {
            hideKeyboard();
            GrandCentralDispatch.runInBackgroundHighDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    _isChangingOrientation = false;
                }
            }, 1000);
            // update the version we're displaying
            stickerKeyboardView.onConfigurationChanged(newConfig);
        } else {
            _isChangingOrientation = false;
        }
    }

	/**
	 * Switches the sticker pad between shown and hidden.
	 */
	public void toggleStickerKeyboard() {
		if (_isStickerKeyboardShowing) {
			hideStickerKeyboard();
		} else {
			showStickerKeyboard(false);
		}
	}

	/**
	 * Closes the sticker popup and restores the emoticon icon and badge. The global layout
	 * observer is removed so it cannot reopen the popup. The popup is dismissed in a runnable
	 * passed to runOnUiThread, together with resetting the compose bar's bottom margin.
	 */
	public void hideStickerKeyboard() {
        // only proceed if the keyboard is visible
        if (_isStickerKeyboardShowing) {
            // make a note that the keyboard has been hidden by the user
            _isStickerKeyboardHidden = true;
            // update the look of the toggle button
            stickerButton.setImageResource(R.drawable.ic_emoticon);
            // The badge was hidden while the pad was open, so its count is shown again.
            int count = BadgeManager.getInstance(getSupportActivity()).getBadgeCount(3);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            stickerKeyboardView.hideKeyboard();
            if (observer != null) {
                fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
            }
            GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    if (stickerPopup != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                        params.bottomMargin = 0;
                        bottomBar.setLayoutParams(params);
                        try {
                            stickerPopup.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // sometimes the lifecycle might have this fragment hidden or stopped
                            // it's ok, we can ignore this crash for now
                        }
                    }
                }
            });
            _isStickerKeyboardShowing = false;
        }
	}
	
	/**
	 * Opens the sticker popup at the soft keyboard's height. If the keyboard is already up, the
	 * popup shows at once. Otherwise the keyboard is requested, and a layout observer shows the
	 * popup once the keyboard height can be measured. A timer shows it at a fixed height if that
	 * has not happened after 800 ms.
	 */
	public void showStickerKeyboard(final boolean isTutorial) {
        _isStickerKeyboardHidden = false;

        // in the case where show sticker keyboard is called multiple times, only do the first time
        if (!_isStickerKeyboardShowing) {
            stickerButton.setImageResource(R.drawable.ic_keyboard);
            badge.setVisibility(View.GONE);

            // Created lazily and reused, so its state survives hide and show cycles.
            if (stickerKeyboardView == null) {
                stickerKeyboardView = new StickerKeyboardView(getSupportActivity());
                stickerKeyboardView.setDelegate(this);
            }
            if (stickerPopup == null) {
                // Starts 200 px tall; every show path sets a real height first.
                stickerPopup = new PopupWindow(stickerKeyboardView, ViewGroup.LayoutParams.MATCH_PARENT, 200, false);
            }

            // ensure that the keyboard is cleaned and loaded
            stickerKeyboardView.onConfigurationChanged(getSupportActivity().getResources().getConfiguration());

            // if keyboard is already showing, we can show the sticker keyboard
            // now without trouble
            if (isKeyboardShowing()) {
                // Inside this branch the sticker flag is false, so isKeyboardShowing here reflects
                // only the soft keyboard.
                updateKeyboardHeight();

                int localKeyboardHeight = keyboardHeight;

                stickerPopup.setHeight(localKeyboardHeight);
                stickerPopup.showAtLocation(fragmentView, Gravity.BOTTOM, 0, 0);
                stickerKeyboardView.updateStickerMenu(isTutorial);
                _isStickerKeyboardShowing = true;
            } else {
                // keyboard isn't open yet, let's make it show first
                showKeyboard();

                // fallback: show the sticker keyboard at a fixed height if the layout listener hasn't done it yet
                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

                    @Override
                    public void run() {
                        // just a little safety check
                        if (!_isStickerKeyboardShowing && !_isStickerKeyboardHidden) {
                            // The fallback height is 40% of the window's decor height, for example
                            // 512 px of 1280. It runs only if neither the observer nor the user
                            // has shown or hidden the pad in the meantime.
                            int h = (int) (0.4 * getSupportActivity()
                                    .getWindow().getDecorView().getHeight());
                            stickerPopup.dismiss();

                            stickerPopup.setHeight(h);

                            try {
                                stickerPopup.showAtLocation(fragmentView, Gravity.BOTTOM, 0,
                                        0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // sometimes the lifecycle might have this fragment hidden or stopped
                                // it's ok, we can ignore this crash for now
                            }
                            stickerKeyboardView
                                    .updateStickerMenu(isTutorial);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar
                                    .getLayoutParams();
                            // Records h as the compose bar's bottom margin; hideKeyboard reads
                            // this margin to choose between an immediate and a delayed hide.
                            params.bottomMargin = h;
                            _isStickerKeyboardShowing = true;
                        }
                    }
                }, 800);

                // Only one observer may be registered; the previous one is removed first.
                if (observer != null) {
                    fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
                }

                observer = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        updateKeyboardHeight();

                        int localKeyboardHeight = keyboardHeight;

                        // keyboard is shown! so let's display the sticker keyboard
                        if (localKeyboardHeight > 0) {
                            // On the first layout with a keyboard, the popup is shown at the
                            // keyboard's height. On later layouts it only grows, when the keyboard
                            // turns out taller than the popup.
                            if (!_isStickerKeyboardShowing) {
                                stickerPopup.dismiss();
                                stickerPopup.setHeight(localKeyboardHeight);
                                try {
                                    stickerPopup.showAtLocation(fragmentView,
                                            Gravity.BOTTOM, 0, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // sometimes the lifecycle might have this fragment hidden or stopped
                                    // it's ok, we can ignore this crash for now
                                }

                                stickerKeyboardView
                                        .updateStickerMenu(isTutorial);

                                _isStickerKeyboardShowing = true;
                            } else if (stickerPopup.getHeight() < localKeyboardHeight) {
                                // The sticker keyboard is already shown but smaller than the keyboard,
                                // so resize it to match the keyboard height
                                stickerPopup.dismiss();
                                stickerPopup.setHeight(localKeyboardHeight);
                                try {
                                    stickerPopup.showAtLocation(fragmentView,
                                            Gravity.BOTTOM, 0, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // sometimes the lifecycle might have this fragment hidden or stopped
                                    // it's ok, we can ignore this crash for now
                                }

                                stickerKeyboardView
                                        .updateStickerMenu(isTutorial);

                                _isStickerKeyboardShowing = true;
                            }
                        }
                    }
                };

                // The observer stays registered until hideStickerKeyboard, onConfigurationChanged
                // or the next show removes it.
                fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(observer);
            }
        }
	}

	/**
	 * Estimates the keyboard height as the space between the bottom of the compose bar and the
	 * bottom of the display. Example: display 1280 px, bar top at 700 and bar height 100 gives
	 * 1280 - 800 = 480. A bar at the bottom of the display gives 0, which the observer treats as
	 * no keyboard yet.
	 */
	private void updateKeyboardHeight() {
		int[] locationWindow = new int[2];
		bottomBar.getLocationInWindow(locationWindow);
		int totalHeight = getSupportActivity().getResources().getDisplayMetrics().heightPixels;
		int bottomBarBottom = locationWindow[1] + bottomBar.getHeight();
		keyboardHeight = totalHeight - bottomBarBottom;
	}
	
	/**
	 * Closes both keyboards. The sticker popup goes first: after 100 ms when the bar has no bottom
	 * margin, otherwise at once. The soft keyboard hide is posted to textEdit.
	 */
	public void hideKeyboard() {
		if (_isStickerKeyboardShowing) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
			if (params.bottomMargin == 0) {
				textEdit.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideStickerKeyboard();
					}
				}, 100);
			} else {
                hideStickerKeyboard();
			}
		}

		textEdit.post(new Runnable() {

			@Override
			public void run() {
				Trace.d("TimelineFragment", "Keyboard showing " + isKeyboardShowing());
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
			}
		});
	}
	
	/**
	 * Posted so focus and the show request run after pending UI work. SHOW_IMPLICIT asks for the
	 * keyboard without forcing it.
	 */
	public void showKeyboard() {
        textEdit.post(new Runnable() {

            @Override
            public void run() {
                textEdit.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
	}

    /**
     * Decides whether this fragment takes a back press. It checks one overlay in priority order:
     * tutorial, audio recorder, action sheet, sticker pad, then wallet. A tutorial is hidden but
     * still lets the press through.
     */
    public boolean shouldPreventBackPressed() {
        boolean preventBackPressed = false;

        if (tutorialFragment != null) {
            tutorialFragment.tutorialHide();
            preventBackPressed = false;
        } else if (audioRecordFragment != null) {
            audioRecordFragment.onBackPressed();
            preventBackPressed = true;
        } else if (actionSheetFragment != null) {
            actionSheetFragment.onBackPressed();
            preventBackPressed = true;
        } else if (_isStickerKeyboardShowing) {
            hideStickerKeyboard();
            preventBackPressed = true;
        } else if (_isWalletShowing) {
            // we're in wallet mode so just kill it
            hideWallet(false);
            preventBackPressed = true;
        }

        return preventBackPressed;
    }

    /**
     * Returns true when a wallet drag must not be considered: the secret view is up, a recorder,
     * sheet or tutorial fragment is present, or the touch started inside the open action menu.
     * Otherwise it hides any open keyboard as a side effect and returns false.
     */
    public boolean shouldSkipDecidingScrolling(MotionEvent e1) {
        boolean shouldSkipDecidingScrolling = false;

        if ( secretView.isShowing()) {
            shouldSkipDecidingScrolling = true;
        }

        // determine if we need to scroll the wallet or if the control area is
        // active
        if (!shouldSkipDecidingScrolling && (audioRecordFragment != null)) {
            shouldSkipDecidingScrolling = true;
        }

        if (!shouldSkipDecidingScrolling && (actionSheetFragment != null)) {
            shouldSkipDecidingScrolling = true;
        }

        if (!shouldSkipDecidingScrolling && (tutorialFragment != null)) {
            shouldSkipDecidingScrolling = true;
        }

        if (!shouldSkipDecidingScrolling && _isactionMenuShowing) {
            int[] actionMenuWindow = new int[2];
            actionMenu.getLocationInWindow(actionMenuWindow);
            int actionMenuWidth = actionMenu.getWidth();
            int actionMenuHeight = actionMenu.getHeight();

            // Raw screen coordinates are compared with the menu's window position, so the test
            // assumes the window sits at the top left of the screen.
            if (e1.getRawX() > actionMenuWindow[0] &&
                    e1.getRawX() < actionMenuWindow[0] + actionMenuWidth &&
                    e1.getRawY() > actionMenuWindow[1] &&
                    e1.getRawY() < actionMenuWindow[1] + actionMenuHeight) {
                shouldSkipDecidingScrolling = true;
            }
        }

        if (!shouldSkipDecidingScrolling && isKeyboardShowing()) {
            hideKeyboard();
        }

        return shouldSkipDecidingScrolling;
    }

    /**
     * Shows the sheet for one item. The container is made visible first, and the fragment is added
     * with a back stack entry 50 ms later. The runnable checks the field again, so a sheet cleared
     * during those 50 ms is not added.
     */
    public void showActionSheet(String itemId) {
        if (!_isActionSheetShowing) {
            hideKeyboard();

            actionSheetFragment = new ActionSheetFragment();
            Bundle bundle = new Bundle();
            ArrayList<String> items = new ArrayList<String>();
            items.add(itemId);
            bundle.putStringArrayList("itemIDs", items);
            actionSheetFragment.setArguments(bundle);
            actionSheetFragment.setDelegate(this);
            View actionSheetView = fragmentView.findViewById(R.id.actionSheetFragment);
            if (actionSheetView != null) {
                actionSheetView.setVisibility(View.VISIBLE);
            }
            GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    if (actionSheetFragment != null) {
                        getSupportFragmentManager().beginTransaction().add(R.id.actionSheetFragment, actionSheetFragment).addToBackStack(null).commit();
                    }
                }
            }, 50);
            _isActionSheetShowing = true;
        }
    }

    /**
     * Only clears the reference and the flag; no fragment transaction is made here.
     */
    private void hideActionSheet() {
        if (_isActionSheetShowing) {
            actionSheetFragment = null;
            _isActionSheetShowing = false;
        }
    }

    /**
     * protocol ActionSheetFragmentDelegate
     */

    @Override
    public void actionSheetFragmentDidShareTwitter() {
        // Share, cancel and save callbacks only clear the sheet state; share and cancel also hide
        // the keyboard.
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidShareFacebook() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidShareInstagram() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidCancel() {
        hideKeyboard();
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidSave() {
        hideActionSheet();
    }

    /**
     * Deletion changes the table, so the timeline is reloaded.
     */
    @Override
    public void actionSheetFragmentDidDelete() {
        hideActionSheet();
        updateTimeline(false);
    }

    /**
     * Besides reloading, the picture-updated broadcast reaches this fragment's own receiver while
     * it is resumed, which redraws the list and reloads it once more.
     */
    @Override
    public void actionSheetFragmentDidSelectProfilePhoto() {
        hideActionSheet();
        updateTimeline(false);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getSupportActivity());
        Intent intent = new Intent("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
        lbm.sendBroadcast(intent);

    }

    /**
     * This broadcast action is not in the filter registered in onResume.
     */
    @Override
    public void actionSheetFragmentDidSelectWalletPhoto() {
        hideActionSheet();
        // broadcast that the wallet photo updated
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getSupportActivity());
        Intent intent = new Intent("com.mivefen.juliet.action.WALLET_PICTURE_UPDATED");
        lbm.sendBroadcast(intent);
    }

    /**
     * Show the tutorial for new users
     */


    public boolean isEligibleForTutorial() {
        // A tutorial is offered only while the list has fewer than 10 rows, header rows included,
        // and no archived items have been restored.
        boolean archivedItems = Preferences.getInstance(getSupportActivity()).getBoolean("hasArchivedItems", false);
        return ((timelineAdapter.getCount() < 10) && (!archivedItems));
    }

    /**
     * Chooses a tutorial from the "tut" string in appSettings, then compares it with the stored
     * "tut" settings object to decide between starting, resuming and skipping. It runs once per
     * resume.
     */
    public void showTutorial() {
        if (!_tutorialShown) {
            _tutorialShown = true;
            // check for user settings
            boolean showTutorial = false;
            String currentTutorial = null;
            // A value of "_" marks the user as having passed through the tutorial
            // ("t":"_","s":"f") and shows nothing.
            if ((user.appSettings != null) && user.appSettings.has("tut")) {
                String tutorial = user.appSettings.optString("tut");
                // see if we have tutorial settings
                if (tutorial != null & "_".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        try {
                            JSONObject newTutorialSettings = new JSONObject();
                            newTutorialSettings.put("t", "_");
                            newTutorialSettings.put("s", "f");
                            user.putSettings("tut", newTutorialSettings);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Trace.d("TimelineFragment", "Experiment not eligible");
                    }
                } else if (tutorial != null & "sticker".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        showTutorial = true;
                        currentTutorial = "sticker";
                    }
                } else if (tutorial != null & "selfie".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        showTutorial = true;
                        currentTutorial = "selfie";
                    }
                } else if (tutorial != null & "showcase".equalsIgnoreCase(tutorial)) {
                    if (isEligibleForTutorial()) {
                        showTutorial = true;
                        currentTutorial = "showcase";
                    }
                }
            }
            // check for showtime
            if (showTutorial) {
                boolean tutorialDone = false;
                boolean tutorialStarted = false;
                // The stored object counts as started when "s" is "s" and "t" names this tutorial.
                // Any other stored object counts as done. With no stored object, the tutorial
                // starts fresh.
                JSONObject tutorialSettings = (JSONObject) user.getSettings("tut");
                if ((tutorialSettings != null) && (currentTutorial != null)) {
                    // see if it's already been done or started
                    String type = tutorialSettings.optString("t", null);
                    String status = tutorialSettings.optString("s", null);
                    if ("s".equalsIgnoreCase(status) && currentTutorial.equalsIgnoreCase(type)) {
                        tutorialStarted = true;
                    } else {
                        tutorialDone = true;
                    }
                }
                // start the tutorial
                if (!tutorialDone) {
                    if (tutorialStarted) {
                        if ("sticker".equalsIgnoreCase(currentTutorial)) {
                            // check for status
                            boolean stickerDownloaded = false;
                            // A started sticker tutorial resumes only once the first unlocked pack
                            // has status 2. Until then another showTutorial call is scheduled 5
                            // seconds later.
                            if (user.unlockItems.size() > 0) {
                                UnlockItem item = user.unlockItems.get(0);
                                StickerPack pack = StoreManager.getInstance(getSupportActivity()).getPackByProductId(item.productId);
                                if ((pack != null) && (pack.status == 2)) {
                                    stickerDownloaded = true;
                                }
                            }
                            // only show when the sticker is downloaded
                            if (stickerDownloaded) {
                                showTutorialInternal(currentTutorial);
                            } else {
                                GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
                                    @Override
                                    public void run() {
                                        showTutorial();
                                    }
                                }, 5000);
                            }
                        } else {
                            showTutorialInternal(currentTutorial);
                        }
                    } else {
                        showTutorialInternal(currentTutorial);
                    }
                }
            }
        }
    }

    /**
     * Receives the visible link text from spans made by addClickListenerForURLLinks.
     */
    public static interface OnUrlClickListener {
        public void onUrlClick(String url);
    }

    /**
     * Click handler for a secret photo's delete button. It asks for confirmation, deletes the item
     * locally or through romeo, removes its cached files and reloads the list.
     */
    class DeleteListener implements View.OnClickListener {
        private TimelineItem item = null;

        public DeleteListener(TimelineItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (item != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                builder.setTitle(R.string.delete);
                builder.setMessage(R.string.action_sheet_delete_confirmation);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
                            @Override
                            public void run() {
                                Romeo romeo = Romeo.getInstance(getSupportActivity());
                                Database database = Database.getInstance(getSupportActivity());
                                boolean deleted = false;

                                // Items still in state 3 or marked with a send error were never
                                // stored on the server, so only the local row is deleted.
                                if (item.isSendError || item.state == 3) {
                                    // Delete unsent message locally only.
                                    try {
                                        database.deleteTimelineItem(item.itemId);
                                        deleted = true;						
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // On a successful delete, the reply is expected to hold a
                                    // single "delete" event whose text is the ID of the row to
                                    // remove. Any success counts as deleted for the file cleanup
                                    // below, even if that event is absent.
                                    JulietResponse response = romeo.deleteEvent(item.itemId);
                                    if (response.didSucceed()) {
                                        // Remove if delete worked.
                                        JSONArray events = (JSONArray)response.getData();
                                        if (events.length() == 1) {
                                            try {
                                                JSONObject event = events.getJSONObject(0);
                                                String eventType = event.getString("eventType");
                                                if ("delete".equalsIgnoreCase(eventType)) {
                                                    try {
                                                        database.deleteTimelineItem(event.getString("text"));					
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        deleted = true;					
                                    }
                                }

                                // The cached files follow the same naming as expireItem: <id>,
                                // <id>.mp4 and <id>.mp4thumb.
                                if (deleted) {
                                    // Remove local file if that exists.
                                    String localPath = getSupportActivity().getFilesDir() + File.separator + item.itemId;
                                    String localVideoPath = localPath + ".mp4";
                                    String localThumbPath = localVideoPath + "thumb";
                                    File localFile = new java.io.File(localPath);
                                    File localVideoFile = new java.io.File(localVideoPath);
                                    File localThumbFile = new java.io.File(localThumbPath);
                                    if (localFile.exists()) {
                                        localFile.delete();
                                    }
                                    if (localVideoFile.exists()) {
                                        localVideoFile.delete();
                                    }
                                    if (localThumbFile.exists()) {
                                        localThumbFile.delete();
                                    }

                                    // Update timeline after.
                                    GrandCentralDispatch.runOnUiThread(new Dispatchable() {
                                        @Override
                                        public void run() {
                                            updateTimeline(false);
                                        }
                                    });
                                }					
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }			
    }

    // Bring up tutorial.
    public void showTutorialInternal(final String currentTutorial) {
        // Runs 50 ms later. It builds the fragment for the named tutorial, locks the orientation,
        // hides the keyboards, adds the fragment with a back stack entry and stores
        // {"t":name,"s":"s"}. An unknown name returns without changes.
        GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
            @Override
            public void run() {
                if ("sticker".equalsIgnoreCase(currentTutorial)) {
                    tutorialFragment = new TutorialStickerFragment();
                } else if ("selfie".equalsIgnoreCase(currentTutorial)) {
                    tutorialFragment = new TutorialSelfieFragment();
                } else if ("showcase".equalsIgnoreCase(currentTutorial)) {
                    tutorialFragment = new TutorialShowcaseFragment();
                } else {
                    return;
                }

                // The current orientation is saved before locking so hideTutorial and the cancel
                // callbacks can restore it.
                previousSensorSetting = getSupportActivity().getRequestedOrientation(); 
                getSupportActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                hideKeyboard();

                Bundle bundle = new Bundle();
                tutorialFragment.setArguments(bundle);
                tutorialFragment.setDelegate(TimelineFragment.this);

                View tutorialView = fragmentView.findViewById(R.id.tutorialFragment);
                if (tutorialView != null) {
                    tutorialView.setVisibility(View.VISIBLE);
                }
                if (tutorialFragment != null) {
                    try {
                        getSupportFragmentManager().beginTransaction().add(R.id.tutorialFragment, tutorialFragment).addToBackStack(null).commit();

                        // Update settings.
                        JSONObject newTutorialSettings = new JSONObject();
                        newTutorialSettings.put("t", currentTutorial); /* Current tutorial */
                        newTutorialSettings.put("s", "s");			  /* We're showing it. */
                        user.putSettings("tut", newTutorialSettings);

                        // Verify sticker package.
                        boolean stickerDownloaded = false;
                        // This sticker pack check runs for every tutorial type. If no complete
                        // pack exists after a further 5 seconds, an error toast appears and the
                        // tutorial is hidden.
                        if (user.unlockItems.size() > 0) {
                            UnlockItem item = user.unlockItems.get(0);
                            StickerPack pack = StoreManager.getInstance(getSupportActivity()).getPackByProductId(item.productId);
                            if (pack != null && pack.status == 2) {
                                // We have a complete pack.
                                stickerDownloaded = true;
                            }			
                        }
                        if (!stickerDownloaded) {
                            GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
                                @Override
                                public void run() {
                                    // Check for the sticker download again.
                                    boolean stickerDownloaded = false;
                                    if (user.unlockItems.size() > 0) {
                                        UnlockItem item = user.unlockItems.get(0);
                                        StickerPack pack = StoreManager.getInstance(getSupportActivity()).getPackByProductId(item.productId);
                                        if (pack != null && pack.status == 2) {
                                            // We have a complete pack.
                                            stickerDownloaded = true;
                                        }			
                                    }			
                                    // If not, error and hide tutorial.
                                    if (!stickerDownloaded) {
                                        Toast.makeText(getSupportActivity(), R.string.tutorial_sticker_error, Toast.LENGTH_LONG).show();
                                        hideTutorial();
                                    }				
                                }
                            }, 5000L);
                        }			
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set even when the transaction above threw, so hideTutorial still runs its
                // cleanup later.
                _isTutorialShowing = true;
            }
        }, 50L);
    }
    /**
     * Tells the fragment to hide, clears the state and restores the saved orientation.
     * previousSensorSetting keeps its value, so a later onCreateView applies it again.
     */
    public void hideTutorial() {
        if (_isTutorialShowing) {
            tutorialFragment.tutorialHide();
            tutorialFragment = null;
            _isTutorialShowing = false;
            if (previousSensorSetting != -2) {
                getSupportActivity().setRequestedOrientation(previousSensorSetting);
            }
        }
    }

    // Tutorial selfie delegate.
    @Override
    public void tutorialSelfieDidCancel() {
        // Each tutorial cancel callback clears the tutorial state and restores the orientation in
        // the same way.
        tutorialFragment = null;
        _isTutorialShowing = false;
        if (previousSensorSetting != -2) {
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }
    }
    @Override
    public void tutorialSelfieDidSelectActionMenu() {
        Trace.d("TimelineFragment", "The tutorial selfie did select action menu");
        showActionMenu();
    }
    @Override
    public void tutorialSelfieDidSelectCamera() {
        Trace.d("TimelineFragment", "The tutorial selfie did select camera");
        // Passing the showing flag opens the photo screen in its tutorial variant.
        didSelectPhoto(_isTutorialShowing);
    }

    @Override
    public void tutorialShowcaseDidCancel() {
        Trace.d("TimelineFragment", "The tutorial showcase did cancel");
        tutorialFragment = null;
        _isTutorialShowing = false;
        if (previousSensorSetting != -2) {
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }
    }
    @Override
    public void tutorialShowcaseDidFinish() {
        Trace.d("TimelineFragment", "The tutorial showcase did cancel");
        // Finishing the showcase leaves the action menu open and scrolled back to the first
        // button.
        showActionMenu();
        actionMenu.smoothScrollTo(0, 0);
        tutorialFragment = null;
        _isTutorialShowing = false;
        if (previousSensorSetting != -2) {
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }
    }

    /**
     * Scrolls the action menu to button `item` and returns the scroll position reached. Items
     * above 4 target item × 54 dp. The target is applied instantly to learn the clamped value,
     * then restored and animated. Example at density 2, item 6: target 648 px; if the strip can
     * only scroll 500 px, 500 is returned.
     */
    @Override
    public int tutorialShowcaseDidSelectActionMenu(int item) {
        // Update UI based on action buttons showing.
        if (!_isactionMenuShowing) {
            showActionMenu();
        }
        int x = 0;
        if (item > 4) {
            int oldOffset = actionMenu.getScrollX();			
            int offset = (int)(item * (54) * getSupportActivity().getResources().getDisplayMetrics().density);
            // Measure the clamped scroll position, then restore and animate to it.
            actionMenu.scrollTo(offset, 0);
            x = actionMenu.getScrollX();
            actionMenu.scrollTo(oldOffset, 0);
            actionMenu.smoothScrollTo(offset, 0);				
        } else {
            // The first five buttons are reachable without scrolling, so the menu returns to 0 and
            // 0 is returned.
            actionMenu.smoothScrollTo(0, 0);
        }
        return x;
    }

    // Tutorial sticker delegate.
    @Override
    public void tutorialStickerDidCancel() {
        tutorialFragment = null;
        _isTutorialShowing = false;
        if (previousSensorSetting != -2) {
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }
    }
    @Override
    public void tutorialStickerDidSelectCallForAction() {
        Trace.d("TimelineFragment", "The tutorial did select call for action");
        showStickerKeyboard(true);
    }

    // Show audio input details.
    public void showAudioInput() {
        // A new recorder fragment is created on every call and added with a back stack entry; its
        // container view is made visible first.
        audioRecordFragment = new AudioRecordFragment();
        audioRecordFragment.setDelegate(this);

        View audioRecordView = fragmentView.findViewById(R.id.audioRecordFragment);
        if (audioRecordView != null) {
            audioRecordView.setVisibility(View.VISIBLE);
        }

        getSupportFragmentManager().beginTransaction().add(R.id.audioRecordFragment, audioRecordFragment).addToBackStack(null).commit(); 
    }

    // Audio record delegate.
    @Override
    public void audioRecordFragmentDidCancel() {
        // Clearing the reference stops back handling and gesture routing from deferring to a
        // recorder that is gone.
        audioRecordFragment = null;
    }
    @Override 	 
    public void audioRecordFragmentDidSelectAudio(String extra, int length) {
        // Stores a finished recording as an audio item. The file is copied to <files>/<newID> and
        // the original is deleted. The row is added at once, and storing and sending run in the
        // background.
        audioRecordFragment = null;
        Trace.d("TimelineFragment", "Audio file detected. " + extra + ", " + length);

        if (extra != null) {
            // Compute new message ID.
            String lastItemID = database.getTimelineLastItemId();
            final String newItemID = JulietUtilities.getGeneratedItemID(lastItemID);

            File folder = getSupportActivity().getFilesDir();
            String newFilePath = folder.getAbsolutePath() + File.separator + newItemID;

            // Copy file.
            if (extra != null && !extra.equalsIgnoreCase(newFilePath)) {
                // A recording already at the target path is neither copied nor deleted.
                try {
                    JulietUtilities.copyFile(extra, newFilePath);
                    // Remove old.
                    if (extra != null) {
                        new File(extra).delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The length in seconds is stored as mediaLength; the adapter multiplies it by 1000 to
            // display it.
            final TimelineItem item = new TimelineItem();
            item.itemId = newItemID;
            item.eventType = "media";
            item.mediaType = "audio";
            item.mediaLength = length;
            item.from = user.userID;
            item.file = newFilePath;
            item.timestamp = System.currentTimeMillis();
            item.state = 3;
            timelineAdapter.addItem(item);
            timelineAdapter.notifyDataSetChanged();
            if (timelineList != null) {
                scrollToBottom();
            }
            // The database insert happens through runInBackgroundLow before the high-priority send
            // is queued, so the sender finds the row already stored.
            GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {				
                @Override
                public void run() {
                    Trace.d("TimelineFragment", "Sending audio...");
                    // Save.
                    try {
                        database.insertTimelineItem(item);	
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Upload.
                    GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(item, null));							
                }
            });
        }
    }

    /**
     * True when either the soft keyboard or the sticker popup is up.
     */
    private boolean isKeyboardShowing() {
        if (BaseActivity.isOnScreenKeyboardOpen || _isStickerKeyboardShowing) {
            return true;
        }
        return false;
    }

    // Utility for updating progress on timeline.
    public void updateProgressBundles(Bundle bundle) {
        // Stores or drops the progress bundle for the item named in it, then rebinds that item's
        // row in place if it is visible. A total of -1 means the transfer ended and the bundle is
        // removed.
        final String itemID = bundle.getString("itemID");
        int total = bundle.getInt("total");
        if (total == -1) {
            // Done, remove.
            progressBundles.remove(itemID);
        } else {
            // Put for later.
            progressBundles.put(itemID, bundle);
        }

        // Update a specific item.
        if (timelineList != null && timelineAdapter != null) {
            // Update just the correct view.
            if (timelineList != null) {
                // Visible list positions map to child views by subtracting the first visible
                // position. For example, with position 40 first visible, position 42 is child 2.
                int firstPosition = timelineList.getFirstVisiblePosition();
                int lastPosition = timelineList.getLastVisiblePosition();
                // Only when the visible range is known.
                if (firstPosition != -1 && lastPosition != -1 && lastPosition >= firstPosition) {
                    for (int i=firstPosition; i<=lastPosition; i++) {
                        TimelineItem item = (TimelineItem)timelineAdapter.getItem(i);
                        if (item != null && itemID.equalsIgnoreCase(item.itemId)) {
                            // Rebinding in place redraws only the affected row instead of
                            // notifying the whole list.
                            View row = timelineList.getChildAt(i - firstPosition);
                            if (row != null) {
                                timelineAdapter.getView(i, row, (ViewGroup) row.getParent());				
                            }
                        }
                    }
                }
            }
        } else {
            Trace.d("TimelineFragment", "Not a good time to update progress.");
        }
    }

    // Wallet delegate.
    @Override
    public void walletDidSelectHide() {
        // Wallet buttons drive the same show and hide paths as the gestures; a hide from here
        // animates.
        hideWallet(false);
    }
    @Override
    public void walletDidSelectShow() {
        showWallet();
    }
    @Override
    public void walletDidSelectToggle() {
        if (_isWalletShowing) {
            hideWallet(false);
        } else {
            showWallet();
        }
    }
    @Override
    public void walletDidSelectHome() {
        // Home and call selections only forward to the delegate and log analytics.
        if (delegate != null) {
            delegate.timelineDidSelectHome();
        }
        Analytics.logEvent("TIMELINE_WALLET_HOME");
    }
    @Override
    public void walletDidSelectCall() {
        if (delegate != null) {
            delegate.timelineDidSelectCall();
        }
        Analytics.logEvent("TIMELINE_WALLET_CALL");
    }
    @Override
    public void walletDidSelectWalletPhoto() {
        // Offered only while the side menu is closed and the wallet is open; the cast assumes the
        // host activity is a TimelineActivity.
        if (!((TimelineActivity)getSupportActivity()).isSideMenuShowing && _isWalletShowing) {
            // Create array.
            final CharSequence[] items = { getSupportActivity().getResources().getString(R.string.moments),
                    getSupportActivity().getResources().getString(R.string.camera_camera) };
            // Create dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
            builder.setTitle(R.string.wallet_photo);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Index 1 opens the camera and index 0 the image picker, matching the order of
                    // the items array. Both return under WALLET_PICTURE.
                    switch (item) {
                        case 1: {
                            if (delegate != null) {
                                delegate.timelineDidSelectWallet(new Intent(getSupportActivity(), CameraActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), WALLET_PICTURE);
                            }
                        } break;
                        case 0:	{
                            if (delegate != null) {
                                delegate.timelineDidSelectWallet(new Intent(getSupportActivity(), ImageSelectActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), WALLET_PICTURE);
                            }
                        } break;				
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            Analytics.logEvent("TIMELINE_WALLET_WALLET_PHOTO");
        }
    }

    // Static function for parsing and returning spannable strings.
    public static Spannable addClickListenerForURLLinks(Context context, SpannableStringBuilder string, final OnUrlClickListener linkClickListener) {
        // Replaces each URLSpan in the builder with a ClickableSpan over the same range and with
        // the same flags. It changes the builder in place and returns it.
        URLSpan[] spans = string.getSpans(0, string.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            int start = string.getSpanStart(span);
            int end = string.getSpanEnd(span);
            int flags = string.getSpanFlags(span);
            string.removeSpan(span);
            // The listener receives the text the span covered, not the span's own URL.
            final String clickedUrl = string.subSequence(start, end).toString();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    if (linkClickListener != null) {
                        linkClickListener.onUrlClick(clickedUrl);
                    }
                }
            };
            string.setSpan(clickableSpan, start, end, flags);
        }
        return string;
    }

    /**
     * Decides, once per gesture, whether a touch sequence drags the wallet, and turns the drag
     * into relative scroller moves. On release, onUp snaps the wallet open or closed.
     */
    class GestureListener implements GestureDetector.OnGestureListener
    {
        /**
         * totalOffset is the vertical distance already applied to the scroller in this gesture.
         * isScrolling and scrollingDecided record the per-gesture decision and are reset in
         * onDown.
         */
        private int totalOffset = 0;
        private MotionEvent lastEvent = null;
        private boolean isScrolling = false;
        private boolean scrollingDecided = false;


        public boolean isScrolling()
        {
            return isScrolling;
        }
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Every new gesture starts undecided.
            totalOffset = 0;
            isScrolling = false;
            scrollingDecided = false;
            int[] locationWindow = new int[2];
            wallet.getLocationInWindow(locationWindow);
            int startY = (int)e.getRawY() - locationWindow[1];
            // Claims the gesture only when it starts on the wallet's visible part: above the
            // compose bar top plus the closed strip when open, or within the closed strip when
            // closed. Example: closed with a 108 px strip, a touch 50 px below the wallet's top is
            // claimed.
            return (_isWalletShowing && startY < bottomBar.getTop() + walletMinOffset) || (!_isWalletShowing && startY < walletMinOffset);
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) { return false; }
        @Override
        public void onLongPress(MotionEvent e) {}
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if(lastEvent == null)
                lastEvent = e1;

            // The decision is made on the first scroll event that moved; an event with no movement
            // from the down position leaves it open.
            if(!scrollingDecided){
                int[] locationWindow = new int[2];
                fragmentView.getLocationInWindow(locationWindow);

                // Set when the touch has not moved yet, so no decision is made
                boolean event = false;
                    if(!event && !scrollingDecided && e1.getRawX() == e2.getRawX() && e1.getRawY() == e2.getRawY())
                        event = true;
                    // With the wallet open, any vertical move of more than 5 px starts a drag.
                    if(!event && !scrollingDecided && _isWalletShowing && Math.abs(distanceY) > 5){
                        scrollingDecided = true;
                        isScrolling = true;

                        if(isKeyboardShowing())
                            hideKeyboard();
                    }

                    if(!event && !scrollingDecided){
                        int startY = (int)e1.getRawY() - locationWindow[1];

                        // With the wallet closed, a drag starts only inside the top band (action
                        // bar height plus mainContent's top) and only when the motion is mostly
                        // vertical. Example: dx 10 and dy 15 pass, since 15 > 12. The gesture is
                        // decided either way, so a sideways start never becomes a drag later.
                        if(startY <= actionBarHeight+mainContent.getTop() && Math.abs(distanceY) > Math.abs(distanceX)*1.2){
                            isScrolling = true;

                            if(isKeyboardShowing())
                                hideKeyboard();
                        }

                        scrollingDecided = true;
                    }


                // Drawing caches stay on for the whole drag; the scroller's runnable turns them
                // off when its animation ends.
                if(scrollingDecided && isScrolling){
                    wallet.setDrawingCacheEnabled(true);
                    mainContent.setDrawingCacheEnabled(true);
                }
            }

            if(isScrolling){
                // The scroller gets only the change since the last event. Example: the finger is
                // 30 px from its start, then 50 px, so scrollY(30) is followed by scrollY(20).
                int finalY = (int)(e2.getRawY() - e1.getRawY());
                int offsetY = finalY - totalOffset;
                walletScroller.scrollY(offsetY);
                totalOffset += offsetY;
            }
            return isScrolling;
        }
        @Override
        public void onShowPress(MotionEvent e) {}
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on the dimmed area below the open wallet and above the compose bar closes the
            // action menu if it is open, and otherwise closes the wallet.
            boolean ret = true;

            int[] locationWindow = new int[2];
            fragmentView.getLocationInWindow(locationWindow);
            int startY = (int)e.getRawY() - locationWindow[1];

            if(_isWalletShowing && startY > walletHeight && startY < bottomBar.getTop() + walletMinOffset){
                if(_isactionMenuShowing)
                    hideActionMenu();
                else
                    hideWallet(false);
            }
            else{
                ret = false;
            }

            return ret;
        }

        /**
         * Called on finger-up through WalletGestureDetector. A drag snaps open when the scroller's
         * target passes half of walletHeight and closed otherwise. Example: walletHeight 720 and a
         * target of 400 open it. Analytics are logged only when the state changes.
         */
        public boolean onUp(MotionEvent e){
            boolean wasScrolling = isScrolling;
            if(isScrolling){
                if(_isWalletShowing){
                    if(walletScroller.getFinalY() > walletHeight/2)
                        showWallet();
                    else {
                        hideWallet(false);
                        // Analytics
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("Opened", "No");
                        Analytics.logEvent("TIMELINE_WALLET_SWIPE", parameters);
                    }
                }
                else {
                    if(walletScroller.getFinalY() > walletHeight/2) {
                        showWallet();
                        // Analytics
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("Opened", "Yes");
                        Analytics.logEvent("TIMELINE_WALLET_SWIPE", parameters);
                    }
                    else
                        hideWallet(false);
                }
            }
            isScrolling = false;
            // Reports whether this gesture was a drag, so the detector can consume the release.
            return wasScrolling;
        }
    }

    /**
     * Sends one outgoing item through romeo and reconciles the local table with the reply. The
     * item is stored first. On success the local row is replaced by the server's copy under the
     * server ID, and any local file moves to that ID. On failure the row is marked with a send
     * error.
     */
    class MessageSenderRunnable extends GrandCentralDispatch.Dispatchable {
        private TimelineItem item;
        private Bundle bundle;
        public MessageSenderRunnable(TimelineItem item, Bundle bundle){
            this.item = item;
            this.bundle = bundle;
        }

        public void run(){
            // Types this runnable does not handle skip the final broadcast.
            boolean shouldUpdate = true;

            try {
                // Storing first keeps the item in the database even if the send fails, so it can
                // be retried from the error icon.
                database.insertTimelineItem(item);

                String eventType = item.eventType;
                JulietResponse response;

                // Text, nudge and sticker follow the same pattern: send, then delete the local row
                // and insert the server's, or mark the error.
                if("text".equalsIgnoreCase(eventType)){
                    response = romeo.sendMessage(item.text);
                    JSONObject data;
                    TimelineItem newItem;

                    if(response.didSucceed()){
                        data = (JSONObject)response.getData();
                        newItem = new TimelineItem(data);
                        database.deleteTimelineItem(item.itemId);
                        database.insertTimelineItem(newItem);
                        Trace.d("TimelineFragment", "Sending message... "+newItem.text);
                    }else{
                        database.updateSendError(true, item.itemId);
                    }
                }
                else if("nudge".equalsIgnoreCase(eventType)){
                    database.insertTimelineItem(item);
                    response = romeo.sendNudge();
                    JSONObject data;
                    TimelineItem newItem;

                    if(response.didSucceed()){
                        data = (JSONObject)response.getData();
                        newItem = new TimelineItem(data);
                        database.deleteTimelineItem(item.itemId);
                        database.insertTimelineItem(newItem);
                    }else{
                        database.updateSendError(true, item.itemId);
                    }
                }
                else if("sticker".equalsIgnoreCase(eventType)){
                    database.insertTimelineItem(item);

                    String jsonString = item.text;
                    try{
                        JSONObject json = new JSONObject(jsonString);
                        // Malformed sticker JSON sends pack -1 and sticker -1; unparsable text
                        // throws and skips the send entirely.
                        int packID = json.optInt("pack", -1);
                        int stickerID = json.optInt("sticker", -1);
                        response = romeo.sendSticker(packID, stickerID);
                        JSONObject data;
                        TimelineItem newItem;

                        if(response.didSucceed()){
                            data = (JSONObject)response.getData();
                            newItem = new TimelineItem(data);
                            database.deleteTimelineItem(item.itemId);
                            database.insertTimelineItem(newItem);
                        }else{
                            database.updateSendError(true, item.itemId);
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                    }
                }
                else if("media".equalsIgnoreCase(eventType)){
                    String mediaType = item.mediaType;
                    JSONObject data;
                    if("image".equalsIgnoreCase(mediaType)){
                        String imageFormat = "jpeg";
                        if(bundle != null && bundle.containsKey("format"))
                            imageFormat = bundle.getString("format");
                        Trace.d("TimelineFragment", "Sending picture "+item.file);

                        // Options
                        JSONObject options = new JSONObject();
                        // Secret options: a view-once item (state 4) sends expires -1, and a timed
                        // item sends its seconds, for example 10000 ms as 10. A locked item (state
                        // 3) sends no expiry.
                        if(item.isSecret && item.secretExpirationState != 3){
                            try {
                                options.put("expires", item.secretExpirationState == 4 ? -1 : item.secretExpiration / 1000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        response = romeo.sendPicture(item.itemId, item.file, item.isSecret, options.toString(),
                                imageFormat, item.mediaWidth, item.mediaHeight, item.text);
                        Trace.d("TimelineFragment", "Response is " + response);
                        if(response.didSucceed()){
                            data = (JSONObject)response.getData();
                            TimelineItem newItem = new TimelineItem(data);
                            Trace.d("TimelineFragment", "Sending picture... "+newItem.itemId);

                            File folder = getSupportActivity().getFilesDir();
                            String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId;
                            // The file is renamed to the server ID, so getView and the viewers
                            // find it under the new row's ID.
                            File oldFile = new File(item.file);
                            if(oldFile.exists()){
                                File newFile = new File(newPath);
                                oldFile.renameTo(newFile);
                            }
                            database.deleteTimelineItem(item.itemId);
                            database.insertTimelineItem(newItem);
                        }
                        else{
                            database.updateSendError(true, item.itemId);
                        }
                    }
                    else if("video".equalsIgnoreCase(mediaType)){
                        // Video uploads are left to VideoUploadIntentService, which receives the
                        // item ID; the local row stays as it is here.
                        Intent intent = new Intent(getSupportActivity(), VideoUploadIntentService.class)
                                .putExtra("itemId", item.itemId);
                        getSupportActivity().startService(intent);
                    }
                    else if("audio".equalsIgnoreCase(mediaType)){
                        File folder = getSupportActivity().getFilesDir();
                        String location = item.file;
                        response = romeo.sendAudio(item.itemId, location, item.mediaLength);

                        if(response.didSucceed()){
                            data = (JSONObject)response.getData();
                            TimelineItem newItem = new TimelineItem(data);
                            Trace.d("TimelineFragment", "Sending audio... "+newItem.itemId);

                            String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId;
                            File oldFile = new File(location);
                            try {
                                // The recording is copied to the server ID rather than renamed,
                                // and the local copy is then deleted.
                                JulietUtilities.copyFile(oldFile.getAbsolutePath(), newPath);
                                oldFile.delete();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            database.deleteTimelineItem(item.itemId);
                            database.insertTimelineItem(newItem);
                        }
                        else{
                            database.updateSendError(true, item.itemId);
                        }
                    }
                }
                else if("location".equalsIgnoreCase(eventType)){

                    response = romeo.sendLocation(item.itemId, item.file, "png", item.mapData);

                    if(response.didSucceed()){
                        JSONObject data = (JSONObject)response.getData();

                        TimelineItem newItem = new TimelineItem(data);
                        File newFile = new File(getSupportActivity().getFilesDir().getAbsolutePath() + File.separator + newItem.itemId);
                        File oldFile = new File(item.file);
                        // The map image is renamed to the server ID, just like photos.
                        oldFile.renameTo(newFile);

                        database.deleteTimelineItem(item.itemId);
                        database.insertTimelineItem(newItem);
                    }
                    else{
                        database.updateSendError(true, item.itemId);
                    }
                }
                else{
                    shouldUpdate = false;
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // Exceptions above are caught, so the update broadcast still goes out for a handled
            // type even after an error.
            if(shouldUpdate)
                localBroadcastManager.sendBroadcast(new Intent("com.mivefen.juliet.action.TIMELINE_UPDATED")
                        .putExtra("com.mivefen.juliet.extra.HAS_NEW_MESSAGES", true));
        }
    }

    /**
     * Receives the local broadcasts registered in onResume and turns them into reloads, redraws,
     * sticker downloads, badge updates or per-row progress updates.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if("com.mivefen.juliet.action.TIMELINE_UPDATED".equalsIgnoreCase(action)){
                boolean hasNewMessages = false;
                if(bundle != null){
                    // A sender's broadcast carries HAS_NEW_MESSAGES true, which makes the reload
                    // jump to the newest row.
                    hasNewMessages = bundle.getBoolean("com.mivefen.juliet.extra.HAS_NEW_MESSAGES");
                }
                // Large timelines without new messages are only redrawn, not reloaded
                if (!hasNewMessages && timelineAdapter.getItemsCount() >= 400) {
                    if (timelineAdapter != null) {
                        timelineAdapter.notifyDataSetChanged();
                    }
                } else {
                    updateTimeline(hasNewMessages);
                }

            }else

            if("com.mivefen.juliet.action.SHARED_DATA_UPDATED".equalsIgnoreCase(action))
            {
                // Starts the download of every sticker pack whose product ID is among the user's
                // unlock items and whose status is 0, then refreshes the sticker menu and the
                // badge.
                Vector<UnlockItem> unlockItems = user.unlockItems;

                HashSet<String> productIDs = new HashSet<String>(unlockItems.size());
                // Vector methods lock on the Vector itself, so iterating inside this block keeps
                // other threads from changing it mid-loop.
                synchronized (unlockItems)
                {
                    for(UnlockItem unlock: unlockItems){
                        productIDs.add(unlock.productId);
                    }
                }
                Trace.v(null, "Has "+unlockItems.size()+" unlock items. Has "+user.inAppPurchaseItems.size()+" in app purchase items.");
                for(StickerPack pack: StoreManager.getInstance(getSupportActivity()).getStickerPacks())
                {
                    if(productIDs.contains(pack.productId))
                    {
                        if(pack.status == 0) {
                            Trace.v(null, "Sticker pack " + pack.name + " unlocked. Downloading...");
                            StoreManager.getInstance(context).downloadStickerPack(getSupportActivity(), pack.id);
                        }
                    }
                }
                if(stickerKeyboardView != null){
                    stickerKeyboardView.updateStickerMenu(_isTutorialShowing);
                }
                if(!_isStickerKeyboardShowing){
                    int count = BadgeManager.getInstance(getSupportActivity()).getBadgeCount(3);
                    badge.setText(String.valueOf(count));
                    badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
            else if("com.mivefen.juliet.action.USER_PICTURE_UPDATED".equalsIgnoreCase(action)){
                timelineAdapter.notifyDataSetChanged();
                updateTimeline(false);
            }
            else if("com.mivefen.juliet.foursquare_updates".equalsIgnoreCase(action)){
                // Action 1 redraws the list so newly loaded category icons appear; other values
                // are ignored.
                int sqAction = bundle.getInt("action");
                switch(sqAction){
                    case 1:
                        timelineAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
            else if("intent.action.BADGE_STORE_UPDATED".equalsIgnoreCase(action))
            {
                if(!_isStickerKeyboardShowing){
                    int count = BadgeManager.getInstance(getSupportActivity()).getBadgeCount(3);
                    badge.setText(String.valueOf(count));
                    badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
            else{
                // The remaining actions are told apart by the int "action" extra: a single item
                // changed, download or send progress, or a sticker download that finished.
                if(bundle == null)
                    return;
                switch(bundle.getInt("action")){
                    case JulietConfig.ITEM_UPDATED:
                    {
                        String itemID = bundle.getString("itemID");
                        // Only a visible row holding that ID is refreshed from the database.
                        if(itemID != null)
                            timelineAdapter.notifyItemChanged(itemID);
                    }
                    break;
                    case JulietConfig.DOWNLOAD_PROGRESS:
                        updateProgressBundles(bundle);
                        break;
                    case JulietConfig.SEND_PROGRESS:
                        updateProgressBundles(bundle);
                        break;
                    // A finished sticker download redraws the list so stickers that were waiting
                    // for it load.
                    case JulietConfig.STICKER_DOWNLOADED:
                        if(timelineAdapter != null)
                            timelineAdapter.notifyDataSetChanged();

                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * One tick of a secret photo's countdown, run every 200 ms. It subtracts the time since the
     * last tick from the remaining expiration, stores it and updates the overlay's seconds. At 0
     * it hides the view, which expires the item.
     */
    class SecretRunnable implements Runnable {
        private TimelineItem item;
        public SecretRunnable(TimelineItem item){
            this.item = item;
        }

        @Override
        public void run() {

            long secretLastTimestamp = secretViewTimerMap.get(item.itemId);

            int timePassed = (int)(System.currentTimeMillis() - secretLastTimestamp);

            // Example: 5000 ms left and 230 ms since the last tick give 4770, shown as ceil(4.77)
            // = 5. The value never goes below 0.
            int newExpiration = Math.max(item.secretExpiration - timePassed, 0);

            item.secretExpiration = newExpiration;
            database.updateSecretExpiration(item.secretExpiration, item.itemId);

            secretView.updateTimerText(item.itemId, "" + (int)Math.ceil(item.secretExpiration/1000.0));
            // Storing the tick time makes the next tick subtract only its own interval.
            secretViewTimerMap.put(item.itemId, System.currentTimeMillis());

            // Ticks continue every 200 ms until the remaining time reaches 0, whether or not the
            // overlay is still on screen.
            if(item.secretExpiration != 0){
                secretHandler.postDelayed(this, 200);
            }
            else{
                hideSecretView(item);
            }
        }
    }

	/**
	 * Adapts the loaded window to list rows. The items list is newest first, while list positions
	 * run oldest to newest, so getItem reverses the index. Position 0 can be a header row (load
	 * more or archive notice) instead of a message.
	 */
	private class TimelineAdapter extends BaseAdapter {
		/**
		 * Keeps getView from scheduling a second older-item check while one is pending.
		 */
		private boolean loadingInProgress = false;

		/**
		 * Size of the whole timeline table, used to decide whether older rows exist outside the
		 * window.
		 */
		private int totalItems;
		private ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();

		/**
		 * Formatters are created once per adapter instead of per row.
		 */
		private Format timestampFormatter = new SimpleDateFormat("MMM d", Locale.getDefault());
		private Format pairTimestampFormatter = DateFormat.getDateInstance(DateFormat.LONG);
		private Format mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		private Format shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		private Date date = new Date();
		private Context context;

		private FoursquareManager foursquareManager;
		private String stickerFolderPath = null;

		/**
		 * One builder is reused for every text row to avoid allocating per bind.
		 */
		private SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

		private User user;
		private Picasso picasso;
		private Transformation profileCircleTransformation;
		private Transformation profileOtherCircleTransformation;
		private Resources resources;
		private File filesFolder;
		private int screenWidth;
		private int screenHeight;
		private float screenDensity;

		// Loads older items when the list is scrolled to the top; at most 400 items stay loaded.
		private final GrandCentralDispatch.Dispatchable checkLoadOlderTimelineRunnable = new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				// While a load is applying, the check retries one second later instead of touching
				// the window.
				if (isTimelineLoading) {
					GrandCentralDispatch.cancelAllBackground(checkLoadOlderTimelineRunnable);
					GrandCentralDispatch.runInBackgroundLowDelayed(checkLoadOlderTimelineRunnable, 1000L);
				} else if (timelineList.getFirstVisiblePosition() == 0 && timelineOffset + timelineLimit < totalItems) {
					int totalTimeline = database.getTimelineSize();
					// Grows the window by up to 100 older rows. Example: 650 rows, limit 400,
					// offset 0. Then 250 are possible and 100 are added, giving a limit of 500.
					// The offset becomes 100 and the limit is capped back at 400, so the window
					// slides toward older rows.
					int possibileNewItems = totalTimeline - timelineLimit - timelineOffset;
					int itemsToAdd = Math.min(possibileNewItems, 100);
					// When more rows remain beyond this step, the load-more row stays at position
					// 0. The previous first message then sits at itemsToAdd, or at itemsToAdd - 1
					// when the header disappears. Example: 150 rows and limit 100 add 50, and
					// position 49 is selected.
					boolean addNew = possibileNewItems != itemsToAdd;
					timelineLimit += itemsToAdd;
					timelineOffset += Math.max(timelineLimit - 400, 0);
					if (timelineLimit > 400) {
						timelineLimit = 400;
					}
					timelineSelection = addNew ? itemsToAdd : itemsToAdd - 1;
					updateTimeline(false);
				}
				// Cleared in every case, so the next bind of the header row can schedule another
				// check.
				loadingInProgress = false;
			}
		};

		private Callback imageLoadingErrorCallback = new Callback() {
			@Override
			public void onSuccess(ImageView imageView) {}
			@Override
			public void onError(ImageView imageView) {
				// The image view's tag holds the item ID (set in getView), so a failed load starts
				// a download of that item.
				MediaHelper.downloadTimelineItem(getSupportActivity(), (String) imageView.getTag(), false, true);
            }
		};

		/**
		 * Caches the shared instances, the profile transformations and the display size that
		 * getView uses as the default image size.
		 */
		private TimelineAdapter(Context context) {
			this.context = context;
			this.foursquareManager = FoursquareManager.getInstance(getSupportActivity());
			this.user = User.getInstance(context);
			File folder = getSupportActivity().getFilesDir();
			if (folder != null) {
				stickerFolderPath = "file://" + folder.getAbsolutePath() + File.separator + "stickers";
			}

			this.picasso = Picasso.with(context);
			this.profileCircleTransformation = MediaHelper.getProfilePictureTransformation(getSupportActivity(), this.user, true);
			this.profileOtherCircleTransformation = MediaHelper.getProfilePictureTransformation(getSupportActivity(), this.user.other, true);
			this.resources = getSupportActivity().getResources();
			this.filesFolder = getSupportActivity().getFilesDir();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getSupportActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			screenDensity = displayMetrics.density;
		}

		/**
		 * Finds the visible row holding itemID, replaces it with the database copy and redraws.
		 * Visible positions are turned into newest-first indices as count minus position minus 1.
		 * Example: count 120 with positions 100 to 110 visible checks indices 9 to 19. Any
		 * exception is ignored.
		 */
		public void notifyItemChanged(String itemID) {
			try {
				int totalVisibleItem = getCount();
				int firstListVisible = totalVisibleItem - (timelineList.getLastVisiblePosition() + 1);
				int latestListVisible = (totalVisibleItem - (timelineList.getFirstVisiblePosition() + 1));
				for (int i = firstListVisible; i <= latestListVisible; i++) {
					if (itemID.equalsIgnoreCase(items.get(i).itemId)) {
						TimelineItem updatedItem = database.getTimelineItem(itemID);
						if (updatedItem != null) {
							items.set(i, updatedItem);
						}
						this.notifyDataSetChanged();
						return;
					}
				}
			} catch (Exception e){}
		}

		/**
		 * New local messages go in at index 0, the newest end. totalItems and timelineLimit are
		 * raised by one so header logic and the next reload still include the new message.
		 */
		public void addItem(TimelineItem item) {
			if (items == null) {
				items = new ArrayList<TimelineItem>();
			}
			items.add(0, item);
			totalItems++;
			timelineLimit++;
		}

		/**
		 * Replaces the list and the total together; the caller must then call
		 * notifyDataSetChanged.
		 */
		public void changeData(ArrayList<TimelineItem> items, int totalItems) {
			this.items = items;
			this.totalItems = totalItems;
		}

		public int getItemsCount() {
			return items != null ? items.size() : 0;
		}

		/**
		 * Rows are the loaded items plus headers: one when older rows exist beyond the window, one
		 * when the offset is not 0, and one for the archive notice. The notice row requires a
		 * non-zero archive setting, restored archived items, and a window that reaches the oldest
		 * row. Example: 100 items, total 250, offset 0 gives 101.
		 */
		@Override
		public int getCount() {
			int total = 0;
			if (items != null) {
				total = items.size();
				if (totalItems > timelineOffset + timelineLimit) {
					total++;
				}
				if (timelineOffset > 0)
					total++;

				boolean hasRestored = Preferences.getInstance(context).getBoolean("hasArchivedItems", false);
				Object settingObject = user.getSettings("archive");
				if (hasRestored && settingObject != null && settingObject instanceof Integer) {
					int value = (Integer) settingObject;
					if (value != 0 && totalItems < timelineOffset + timelineLimit) {
						total++;
					}
				}
			}
			return total;
		}

		/**
		 * Removes the archive and load-more header rows from the position, then reverses the
		 * index. Example with 100 items and a load-more row: position 0 maps to index 100, which
		 * is out of range, so null is returned for the header. Position 1 gives index 99, the
		 * oldest loaded item, and position 100 gives index 0.
		 */
		@Override
		public Object getItem(int position) {
			int pos = position;
			Object settingObject = user.getSettings("archive");
			boolean hasRestored = Preferences.getInstance(context).getBoolean("hasArchivedItems", false);
			if (hasRestored && settingObject != null && settingObject instanceof Integer) {
				int value = (Integer) settingObject;
				if (value != 0 && totalItems < timelineOffset + timelineLimit) {
					pos--;
				}
			}
			if (totalItems > timelineOffset + timelineLimit) {
				pos--;
			}
			pos = items.size() - pos - 1;
			if (pos < 0 || pos >= items.size()) {
				return null;
			} else {
				return items.get(pos);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shared listener for most row parts: a tap closes the action menu and any keyboard.
		 */
		private View.OnClickListener hideMenuAndKeyboardClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideActionMenu();
				if (isKeyboardShowing()) {
					hideKeyboard();
				}
			}
		};

		/**
		 * Photo and location taps. With a keyboard up, a tap only closes it; while an action sheet
		 * is open, taps are ignored. Otherwise a media item opens the video or image viewer and a
		 * location item goes to the delegate with mapData and whether it was sent by this user.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideActionMenu();
				if (isKeyboardShowing()) {
					hideKeyboard();
				} else {
					if (_isActionSheetShowing)
						return;

					try {
						Object data = view.getTag();
						if (data != null && data instanceof String) {
							String itemID = (String) data;
							TimelineItem item = database.getTimelineItem(itemID);
							if ("media".equalsIgnoreCase(item.eventType)) {
								boolean isVideo = "video".equalsIgnoreCase(item.mediaType);
								((BaseActivity) getSupportActivity()).customStartActivity(
										new Intent(getSupportActivity(), isVideo ? VideoActivity.class : ImageActivity.class)
												.putExtra("itemId", item.itemId));
							} else if ("location".equalsIgnoreCase(item.eventType)) {
								Intent intent = new Intent();
								if (item.mapData != null) {
									intent.putExtra("data", item.mapData);
								}
								intent.putExtra("fromMe", item.from.equalsIgnoreCase(user.userID));
								if (delegate != null) {
									delegate.timelineDidSelectLocation(intent, GET_LOCATION);
								}
							}
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		};
		/**
		 * Binds one row. It reuses the ViewHolder stored in the view's tag and handles the header
		 * rows at position 0. It then sets the tags used by the context menu, the avatar side, the
		 * relative timestamp, the read receipt and the error retry, then shows the section for the
		 * event type. Several type branches return early when the same item is already bound,
		 * keeping what was drawn before.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			View itemView;

			if(convertView != null) {

				itemView = convertView;
				viewHolder = (ViewHolder) convertView.getTag();

			} else {

				// A new row looks up every child view once and keeps them in a ViewHolder stored
				// as the row's tag.
				itemView = View.inflate(getSupportActivity(), R.layout.timeline_item, null);
			    viewHolder = new ViewHolder();
			    viewHolder.timestampView = (TextView) itemView.findViewById(R.id.timestampView);
			    viewHolder.readReceiptView = (TextView) itemView.findViewById(R.id.readReceiptView);
			    viewHolder.nudgeImageView = (ImageView) itemView.findViewById(R.id.nudgeImage);
			    viewHolder.nudgeMessageView = (TextView) itemView.findViewById(R.id.nudgeMessage);
			    viewHolder.messageView = (TextView) itemView.findViewById(R.id.messageView);
			    viewHolder.stickerView = (ImageView) itemView.findViewById(R.id.stickerView);
			    viewHolder.pairImageView = (ImageView) itemView.findViewById(R.id.pairImageView);
			    viewHolder.pairOtherImageView = (ImageView) itemView.findViewById(R.id.pairOtherImageView);
			    viewHolder.pairMessageView = (TextView) itemView.findViewById(R.id.pairMessageView);
			    viewHolder.pairTimestampView = (TextView) itemView.findViewById(R.id.pairTimestampView);
			    viewHolder.avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
			    viewHolder.otherAvatarView = (ImageView) itemView.findViewById(R.id.otherAvatarView);
			    viewHolder.photoView = (ImageView) itemView.findViewById(R.id.photoView);
			    viewHolder.media = itemView.findViewById(R.id.media);
			    viewHolder.audio = itemView.findViewById(R.id.audio);
			    viewHolder.location = itemView.findViewById(R.id.location);
			    viewHolder.text = itemView.findViewById(R.id.text);
			    viewHolder.nudge = itemView.findViewById(R.id.nudge);
			    viewHolder.more = itemView.findViewById(R.id.more);
			    viewHolder.archive = itemView.findViewById(R.id.archive);
			    viewHolder.play = itemView.findViewById(R.id.playView);
			    viewHolder.mediaMore = (ImageView) itemView.findViewById(R.id.moreView);
			    viewHolder.pair = itemView.findViewById(R.id.pair);
			    viewHolder.data = itemView.findViewById(R.id.data);
			    viewHolder.sticker = itemView.findViewById(R.id.sticker);
			    viewHolder.stickerLoadingIcon = itemView.findViewById(R.id.stickerLoadingIcon);
			    viewHolder.stickerLoadingMessage = itemView.findViewById(R.id.stickerLoadingMessage);
			    viewHolder.audioInfo = (TextView) itemView.findViewById(R.id.audioInfo);
			    viewHolder.audioImage = (ImageView) itemView.findViewById(R.id.audioImage);
			    viewHolder.audioPauseImage = (ImageView) itemView.findViewById(R.id.audioPauseImage);
			    viewHolder.audioProgressBar = (ProgressBar) itemView.findViewById(R.id.audioProgressBar);
			    viewHolder.category = (org.holoeverywhere.widget.FrameLayout) itemView.findViewById(R.id.category);
			    viewHolder.categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
			    viewHolder.locationNameView = (TextView) itemView.findViewById(R.id.locationName);
			    viewHolder.locationAddressView = (TextView) itemView.findViewById(R.id.locationAddress);
			    viewHolder.errorView = itemView.findViewById(R.id.errorView);
			    viewHolder.sendProgress = itemView.findViewById(R.id.sendProgress);
			    viewHolder.sendProgressBar = (ProgressBar) itemView.findViewById(R.id.sendProgressBar);
			    viewHolder.sendPreviewView = (ImageView) itemView.findViewById(R.id.sendPreviewView);
			    viewHolder.sendErrorView = (TextView) itemView.findViewById(R.id.sendErrorView);
			    viewHolder.expiredTimestampView = (TextView) itemView.findViewById(R.id.expiredTimestampView);
			    viewHolder.secretDescription = (TextView) itemView.findViewById(R.id.secretDescription);

			    itemView.setTag(viewHolder);
			}

			// Position 0 shows the archive notice when archiving is on, archived items were
			// restored, and the window reaches the oldest row.
			if(position == 0) {

				boolean showArchiveItem = false;
				Object o = user.getSettings("archive");
				Preferences preferences = Preferences.getInstance(context);
				boolean hasArchivedItems = preferences.getBoolean("hasArchivedItems", false);

				if(hasArchivedItems && o != null && o instanceof Integer) {

					int archiveStatus = (Integer) o;
					if(archiveStatus != 0 && totalItems < timelineOffset + timelineLimit) {
						showArchiveItem = true;
					}
				}

				if(showArchiveItem) {

					viewHolder.more.setVisibility(View.GONE);
					viewHolder.data.setVisibility(View.GONE);
					viewHolder.pair.setVisibility(View.GONE);
					viewHolder.archive.setVisibility(View.VISIBLE);

					// The notice opens a dialog whose Settings button sends the user to the
					// archive setting through the delegate.
					viewHolder.archive.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

				            AlertDialog.Builder builder = new AlertDialog.Builder(
			                getSupportActivity());

				            builder.setTitle(R.string.timeline_archive_title);
				            builder.setMessage(R.string.timeline_archive_message);
				    	    builder.setPositiveButton(R.string.settings,
				    	    new DialogInterface.OnClickListener() {

								@Override
				    	    	public void onClick(DialogInterface dialog, int which) {
				    	    		if(delegate != null) {
				    	    			delegate.timelineDidSelectArchiveSetting();
				    	    		}
								}
				    	    });
				    	    builder.setNegativeButton(R.string.cancel, null);
				    	    AlertDialog alert = builder.create();
				    	    alert.show();
						}
					});

					return itemView;
				}

				// When older rows exist outside the window, position 0 is a loading row. Binding
				// it schedules checkLoadOlderTimelineRunnable 500 ms later, at most once until
				// that runnable finishes.
				if(timelineOffset + timelineLimit < totalItems) {

					if(!loadingInProgress) {
						loadingInProgress = true;
						GrandCentralDispatch.cancelAllBackground(checkLoadOlderTimelineRunnable);
						GrandCentralDispatch.runInBackgroundLowDelayed(checkLoadOlderTimelineRunnable, 500);
					}

					// Load more button
					viewHolder.more.setVisibility(View.VISIBLE);
					viewHolder.data.setVisibility(View.GONE);
					viewHolder.pair.setVisibility(View.GONE);
					return itemView;
				}
			}

			// May be null for positions that getItem maps outside the loaded list; such rows keep
			// whatever the recycled view showed.
			TimelineItem timelineItem = (TimelineItem) getItem(position);

			if(timelineItem != null) {

				String eventType = timelineItem.eventType;
				String mediaType = timelineItem.mediaType;
				String from = timelineItem.from;
				final String itemId = timelineItem.itemId;

				// Tags
				if(viewHolder.media != null) {
					// Long-clickable views are tagged with the item ID, which onCreateContextMenu
					// reads to find the item.
					viewHolder.media.setLongClickable(true);
					viewHolder.media.setTag(itemId);
					
				}
				if(viewHolder.audio != null) {
					viewHolder.audio.setLongClickable(true);
					viewHolder.audio.setTag(itemId);
				}
				if (viewHolder.location != null){
					viewHolder.location.setLongClickable(true);
					viewHolder.locationAddressView.setLongClickable(true);
					viewHolder.locationNameView.setLongClickable(true);
					viewHolder.location.setTag(itemId);
					viewHolder.locationAddressView.setTag(itemId);
					viewHolder.locationNameView.setTag(itemId);
				}
				if(viewHolder.text != null) {
					viewHolder.text.setLongClickable(true);
					viewHolder.text.setTag(itemId);
					// Registered for a context menu so a long press reaches onCreateContextMenu
					// and opens the action sheet.
					registerForContextMenu(viewHolder.text);
					viewHolder.messageView.setLongClickable(true);
					registerForContextMenu(viewHolder.messageView);
				}
				if(viewHolder.nudge != null) {
					viewHolder.nudge.setLongClickable(true);
					viewHolder.nudge.setTag(itemId);
					registerForContextMenu(viewHolder.nudge);
				}
				if(viewHolder.sticker != null) {
					viewHolder.sticker.setLongClickable(true);
					viewHolder.sticker.setTag(itemId);
					registerForContextMenu(viewHolder.sticker);
				}
				if(viewHolder.expiredTimestampView != null) {
					viewHolder.expiredTimestampView.setLongClickable(true);
					viewHolder.expiredTimestampView.setTag(itemId);
					registerForContextMenu(viewHolder.expiredTimestampView);
				}

				registerForContextMenu(itemView);
				// The row's own tag is the ViewHolder, whose id field serves long presses on the
				// row itself.
				viewHolder.id = itemId;
				itemView.setTag(viewHolder);
				viewHolder.photoView.setTag(itemId);

				// Set the avatar.
				boolean isOther = false;

				if(from != null) {

					// Messages from this user sit on the left with the user's avatar; the
					// partner's sit on the right.
					if(from.equalsIgnoreCase(user.userID)) {

						isOther = false;

						viewHolder.avatarView.setVisibility(View.VISIBLE);
						viewHolder.otherAvatarView.setVisibility(View.GONE);
						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_START);

						RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.timestampView.getLayoutParams();
						l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						l.addRule(RelativeLayout.BELOW, viewHolder.avatarView.getId());
						viewHolder.timestampView.setLayoutParams(l);

						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_me);

						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_START);

					} else {

						isOther = true;

						viewHolder.avatarView.setVisibility(View.GONE);
						viewHolder.otherAvatarView.setVisibility(View.VISIBLE);
						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_END);

						RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.timestampView.getLayoutParams();
						l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
						l.addRule(RelativeLayout.BELOW, viewHolder.otherAvatarView.getId());
						viewHolder.timestampView.setLayoutParams(l);

						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_you);

						viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_END);
					}

					String photoURL = null;
					if(isOther) {
						if(user.other != null) {
							photoURL = user.other.photoURL;
						}
					} else {
						photoURL = user.photoURL;
					}

					int imageResource = R.drawable.me_default;
					if(isOther) {
						imageResource = R.drawable.partner_default;
					}

					// No image load is started when the sender has no photo URL. A failed load
					// falls back to the default image for that side.
					if(photoURL != null) {
						picasso.load(MediaHelper.getFileUriForUserProfilePicture(context, from))
						.noFade()
						.error(imageResource)
						.transform(isOther ? profileOtherCircleTransformation : profileCircleTransformation)
						.into(isOther ? viewHolder.otherAvatarView : viewHolder.avatarView);
					}
				}

				if(viewHolder.avatarView != null) {
					viewHolder.avatarView.bringToFront();
				}
				if(viewHolder.otherAvatarView != null) {
					viewHolder.otherAvatarView.bringToFront();
				}

				// Set the timestamp if this is not a 'pair' item.
				long timestamp = timelineItem.timestamp;
				// Relative time for every row except pair events, which show their own date.
				if(viewHolder.timestampView != null && !"pair".equalsIgnoreCase(timelineItem.eventType)) {

					long now = System.currentTimeMillis();
					long deltaTime = (now - timestamp) / 1000;

					// Older than three days shows a "MMM d" date. The tag stores the item ID, so
					// the same item is not formatted twice.
					if(deltaTime > 60 * 60 * 24 * 3) {

						// Only show it if it changed
						Object o = viewHolder.timestampView.getTag();
						if(o == null || !(o instanceof String) || !((String) o).equalsIgnoreCase(itemId)) {

							Date date = new Date(timestamp);
							String dateString = timestampFormatter.format(date);
							viewHolder.timestampView.setText(dateString);
						}

					} else if(deltaTime < 60) {
						// Under a minute shows "just now".
						viewHolder.timestampView.setText(R.string.timeline_timestamp_just_now);
					} else if(deltaTime < 60 * 60) {

						// Under an hour shows whole minutes; the count is rounded down.
						int minutes = (int) (deltaTime / 60);
						if(minutes == 1) {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_minute, minutes));
						} else {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_minutes, minutes));
						}

					} else if(deltaTime < 60 * 60 * 24) {

						// Example: 5400 s gives 1 hour; anything under 24 hours shows whole hours.
						int hours = (int) (deltaTime / (60 * 60));
						if(hours == 1) {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_hour, hours));
						} else {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_hours, hours));
						}

					} else {

						// Between one and three days shows whole days. Example: 200000 s gives 2.
						int days = (int) (deltaTime / (60 * 60 * 24));

						if(days == 1) {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_day, days));
						} else {
							viewHolder.timestampView.setText(resources.getString(R.string.timeline_days, days));
						}
					}

					viewHolder.timestampView.setTag(itemId);
				}

				// Set the read receipts.
				boolean isSendError = timelineItem.isSendError;
				if(viewHolder.readReceiptView != null) {

					viewHolder.readReceiptView.setVisibility(View.VISIBLE);
					// State 3 shows "sending" and state 4 "downloading", with a count when a
					// progress bundle exists. State 0 shows "unseen" or "error" for messages not
					// from the partner and not yet acknowledged. Any other state hides the label.
					switch (timelineItem.state) {
					case 3:
						viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_sending);
						break;
					case 4:
						Bundle bundle = progressBundles.get(itemId);
						int total = -1;
						int current = 0;
						if(bundle != null) {
							total = bundle.getInt("total", -1);
							current = bundle.getInt("current", 0);
						}

						if(total != -1) {
							viewHolder.readReceiptView.setText(resources.getString(R.string.timeline_read_receipts_downloading_progress, current, total));
						} else {
							viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_downloading);
						}
						break;
					case 0:
						progressBundles.remove(itemId);
						User other = user.other;
						// Acknowledgement is decided by string order: the message counts as unseen
						// while the partner has no ack or the ack sorts before this ID. Reaching
						// state 0 also drops any stored progress.
						if(from != null && (other == null || !from.equalsIgnoreCase(other.userID) && (other.lastAck == null || other.lastAck.compareTo(itemId) < 0))) {

							if(isSendError) {
								viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_error);
							} else {
								viewHolder.readReceiptView.setText(R.string.timeline_read_receipts_unseen);
							}

						} else {

							viewHolder.readReceiptView.setText("");
							viewHolder.readReceiptView.setVisibility(View.INVISIBLE);
						}
						break;
					default:
						viewHolder.readReceiptView.setText("");
						viewHolder.readReceiptView.setVisibility(View.INVISIBLE);
						break;
					}
				}

				// A failed message from this user shows the error icon in place of the receipt.
				if(isSendError && from.equalsIgnoreCase(user.userID)) {

					if(viewHolder.readReceiptView != null) {
						viewHolder.readReceiptView.setVisibility(View.INVISIBLE);
					}

					viewHolder.errorView.setVisibility(View.VISIBLE);
					viewHolder.errorView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

				            AlertDialog.Builder builder = new AlertDialog.Builder(
			                    getSupportActivity());
				            builder.setMessage(R.string.timeline_retry_sending_dialog_title);

				    	    builder.setPositiveButton(R.string.timeline_retry_sending_dialog_retry,
				    	    new DialogInterface.OnClickListener() {

								@Override
				    	    	public void onClick(DialogInterface dialog, int which) {

				    	    		// Try Again
				    	    		database.updateSendError(false, itemId);
				    	    		// Retry clears the error, puts the row back in state 3 and
				    	    		// queues the same item again.
				    	    		database.updateState(3, itemId);

				    	    		GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, null));

				    	    	}
				    	    });

				    	    builder.setNegativeButton(R.string.cancel,
				    	    new DialogInterface.OnClickListener() {

								@Override
				    	    	public void onClick(DialogInterface dialog, int which) {

				    	    		dialog.dismiss();
				    	    	}
				    	    });

				    	    AlertDialog dialog = builder.create();
				    	    dialog.show();
				    	}
					});

				} else {

					// A receipt label with text is made visible again, since a recycled row may
					// have had it hidden.
					if(viewHolder.readReceiptView != null && !viewHolder.readReceiptView.getText().toString().equalsIgnoreCase("")) {
						viewHolder.readReceiptView.setVisibility(View.VISIBLE);
					}

					itemView.setOnClickListener(null);
					if(viewHolder.errorView != null) {
						viewHolder.errorView.setVisibility(View.GONE);
					}
				}

				// Hide Menu And Keyboard Action
				itemView.setOnClickListener(hideMenuAndKeyboardClickListener);
				// Tap sounds are turned off on the row and its sections, whose taps only close
				// menus.
				itemView.setSoundEffectsEnabled(false);
				if(viewHolder.sticker != null) {
					viewHolder.sticker.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.sticker.setSoundEffectsEnabled(false);
				}
				if(viewHolder.text != null) {
					viewHolder.text.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.text.setSoundEffectsEnabled(false);
				}
				if(viewHolder.messageView != null) {
					viewHolder.messageView.setSoundEffectsEnabled(false);
				}
				if(viewHolder.media != null) {
					viewHolder.media.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.media.setSoundEffectsEnabled(false);
				}
				if(viewHolder.sendProgress != null) {
					viewHolder.sendProgress.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.sendProgress.setSoundEffectsEnabled(false);
				}
				if(viewHolder.nudge != null) {
					viewHolder.nudge.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.nudge.setSoundEffectsEnabled(false);
				}
				if(viewHolder.audio != null) {
					viewHolder.audio.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.audio.setSoundEffectsEnabled(false);
				}
				if(viewHolder.location != null) {
					viewHolder.location.setOnClickListener(hideMenuAndKeyboardClickListener);
					viewHolder.location.setSoundEffectsEnabled(false);
				}

				// Set the progress.
				if(viewHolder.sendProgress != null) {
					viewHolder.sendProgress.setVisibility(View.GONE);
				}
				if(viewHolder.sendPreviewView != null) {
					viewHolder.sendPreviewView.setVisibility(View.GONE);
				}

				// Determine the correct image size.
				int imageWidth = viewHolder.photoView.getWidth();
				int imageHeight = viewHolder.photoView.getHeight();
				// Before layout the photo view has no size, so images are requested at the display
				// size.
				if(imageWidth <= 0 || imageHeight <= 0) {
					imageWidth = screenWidth;
					imageHeight = screenHeight;
				}

				// Process timeline item
				viewHolder.data.setVisibility(View.VISIBLE);
				// Each bind starts from the message section shown and the header sections hidden;
				// the type branches then show their own parts.
				viewHolder.pair.setVisibility(View.GONE);
				viewHolder.more.setVisibility(View.GONE);
				viewHolder.archive.setVisibility(View.GONE);

				// Text rows show the text bubble with emoticon images and linked URLs.
				if("text".equalsIgnoreCase(eventType)){

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.VISIBLE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					viewHolder.messageView.setOnClickListener(hideMenuAndKeyboardClickListener);

					// The message view's tag holds the ID of the item it already shows, so the
					// same item is not reformatted on every bind.
					Object o = viewHolder.messageView.getTag();
					if(o != null && (o instanceof String) && ((String)o).equalsIgnoreCase(itemId)) {
						return itemView;
					}

					if(from.equalsIgnoreCase(user.userID)) {
						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_me);
					} else {
						viewHolder.text.setBackgroundResource(R.drawable.timeline_text_frame_you);
					}

					spannableStringBuilder.clear();
					if(timelineItem.text != null) {
						spannableStringBuilder.append(timelineItem.text);
					}

					// The reused builder is cleared and refilled, then emoticon codes across the
					// whole text are replaced.
					viewHolder.messageView.setText(Emoticons.stringToEmoticonString(getSupportActivity(), spannableStringBuilder, 0, spannableStringBuilder.length(), true));
					viewHolder.messageView.setTag(itemId);

					// Linkify.ALL also turns phone numbers, e-mail addresses and map addresses
					// into links.
					Linkify.addLinks(viewHolder.messageView, Linkify.ALL);

				} else if("sticker".equalsIgnoreCase(eventType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.VISIBLE);

					// The sticker view's tag holds the ID of the sticker already drawn. It is set
					// only once the sticker is drawn, so a row still waiting for its pack is bound
					// again.
					Object o = viewHolder.stickerView.getTag();
					if(o != null && (o instanceof String) && ((String)o).equalsIgnoreCase(itemId)) {
						return itemView;
					}

					if(timelineItem.text != null) {

						String text = timelineItem.text.toLowerCase(Locale.getDefault());

						try {
							viewHolder.stickerLoadingIcon.setVisibility(View.GONE);
							viewHolder.stickerLoadingMessage.setVisibility(View.GONE);
							viewHolder.stickerView.setVisibility(View.VISIBLE);

							if(from.equalsIgnoreCase(user.userID)) {
								viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_START);
							} else {
								viewHolder.stickerView.setScaleType(ImageView.ScaleType.FIT_END);
							}

							// The text is lowercased before parsing; the "pack" and "sticker" keys
							// are lowercase already. Missing keys read as -1.
							JSONObject object = new JSONObject(text);
							int packId = object.optInt("pack", -1);
							int stickerId = object.optInt("sticker", -1);

							StoreManager storeManager = StoreManager.getInstance(getSupportActivity());
							StickerPack stickerPack = storeManager.getPackById(packId);

							// Pack status 2 is treated as downloaded. The image is loaded from
							// stickers/<packId>/<stickerId> under the files directory.
							if(stickerPack != null && stickerPack.status == 2) {
								
								Sticker sticker = stickerPack.getStickerById(stickerId);
								if(sticker != null && stickerFolderPath != null) {
									String filePath = stickerFolderPath + File.separator + stickerPack.id + File.separator + sticker.id;
									if(filePath != null) {
										viewHolder.stickerView.setImageBitmap(null);
										picasso.load(filePath).into(viewHolder.stickerView);
									}
								}

								viewHolder.stickerView.setTag(itemId);

							} else if(stickerPack != null && stickerPack.status != 2) {

								// Any other pack status shows the loading icon and message and
								// starts the pack download. The sticker_updates broadcast then
								// redraws the list when it finishes.
								viewHolder.stickerView.setVisibility(View.GONE);
								viewHolder.stickerLoadingIcon.setVisibility(View.VISIBLE);
								viewHolder.stickerLoadingMessage.setVisibility(View.VISIBLE);

								storeManager = StoreManager.getInstance(context);
								storeManager.downloadStickerPack(getSupportActivity(), stickerPack.id);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if("media".equalsIgnoreCase(eventType) && "audio".equalsIgnoreCase(mediaType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.VISIBLE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					viewHolder.secretDescription.setVisibility(View.GONE);

					// Audio plays from <files>/<id>, the path where
					// audioRecordFragmentDidSelectAudio and the sender leave it.
					final String audioFilePath = filesFolder.getAbsolutePath() + File.separator + itemId;
					final ViewHolder holder = viewHolder;
					// mediaLength is in seconds and the formatter takes milliseconds.
					int milliseconds = timelineItem.mediaLength * 1000;
					String timeLength = JulietUtilities.getFormattedTimeLength(milliseconds);
					viewHolder.audioInfo.setText(timeLength);
					viewHolder.audioImage.setTag(itemId);

					final JulietAudioManager.Delegate audioDelegate = new JulietAudioManager.Delegate() {

						// Rebinds this row in place when the player reports progress, start, end
						// or an error. It does so only while the captured position is visible and
						// still holds an audio item.
						private void refreshAudioNote() {
							final int start = timelineList.getFirstVisiblePosition();
							final int end = timelineList.getLastVisiblePosition();
							if(position != ListView.INVALID_POSITION) {
								if(position >= start && position <= end) {
									try {
										Object object = timelineList.getItemAtPosition(position);
										
										if(object != null && object instanceof TimelineItem) {
											TimelineItem timelineItem = (TimelineItem) object;
											String eventType = timelineItem.eventType;
											String mediaType = timelineItem.mediaType;
											if("media".equalsIgnoreCase(eventType) && "audio".equalsIgnoreCase(mediaType)) {
												final View row = timelineList.getChildAt(position - start);
												if(row != null) {
													GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
														
														@Override
														public void run() {
															timelineAdapter.getView(position, row, (ViewGroup) row.getParent());
														}
													});
												}
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

						@Override
						public void audioDidStart(int milliseconds) {
							Trace.d("TimelineFragment", "Audio did start " + milliseconds);
							refreshAudioNote();
						}

						@Override
						public void audioDidError() {
							Trace.d("TimelineFragment", "Audio did error");
							refreshAudioNote();
						}
						
						@Override
						public void audioDidEnd() {
							Trace.d("TimelineFragment", "Audio did end");
							refreshAudioNote();
						}

						@Override
						public void audioDidChangeProgress(int milliseconds) {
							Trace.d("TimelineFragment", "Audio progressed to " + milliseconds);
							refreshAudioNote();
						}
					};

					// The row of the file currently held by JulietAudioManager shows live
					// position, duration and play or pause state, and takes over as the player's
					// delegate so later callbacks refresh this row.
					if(JulietAudioManager.isThisAudioBeingManaged(audioFilePath)) {

						MediaPlayer mediaPlayer = JulietAudioManager.getCurrentMediaPlayer();
						if(mediaPlayer != null) {
							int durationMilliseconds = mediaPlayer.getDuration();
							int progress = mediaPlayer.getCurrentPosition();
							viewHolder.audioImage.setVisibility(View.INVISIBLE);

							if(mediaPlayer.isPlaying()) {
								viewHolder.audioPauseImage.setImageResource(R.drawable.timeline_audio_pause_button);
							} else {
								viewHolder.audioPauseImage.setImageResource(R.drawable.timeline_audio_play_button);
							}

							viewHolder.audioPauseImage.setVisibility(View.VISIBLE);
							viewHolder.audioInfo.setText(JulietUtilities.getFormattedTimeLength(progress));
							viewHolder.audioProgressBar.setMax(durationMilliseconds);
							viewHolder.audioProgressBar.setProgress(progress);
							viewHolder.audioProgressBar.setVisibility(View.VISIBLE);
							JulietAudioManager.setDelegate(audioDelegate);
						}

					} else {

						// Other rows show the idle play button with a hidden progress bar capped
						// at 300000 ms (five minutes).
						viewHolder.audioPauseImage.setImageResource(R.drawable.timeline_audio_pause_button);
						viewHolder.audioPauseImage.setVisibility(View.INVISIBLE);
						viewHolder.audioImage.setVisibility(View.VISIBLE);
						viewHolder.audioProgressBar.setProgress(0);
						viewHolder.audioProgressBar.setMax(60 * 5 * 1000);
						viewHolder.audioProgressBar.setVisibility(View.GONE);
					}
	
					// Set button click listeners.
					viewHolder.audioImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							Trace.d("TimelineFragment", "Trying to play " + audioFilePath);
							// A file that is not yet on disk starts a download and shows a "still
							// downloading" label instead of playing.
							if(new File(audioFilePath).exists()) {
								Trace.d("TimelineFragment", "Audio file exists.");
								JulietAudioManager.setAudioFile(audioFilePath);
								JulietAudioManager.setDelegate(audioDelegate);
								JulietAudioManager.playAudio();
							} else {
								holder.audioInfo.setText(R.string.timeline_audio_still_downloading);
								MediaHelper.downloadTimelineItem(context, itemId, true, true);
								Trace.d("TimelineFragment", "Audio File does not exist.");
							}
						}
					});

					viewHolder.audioPauseImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// toggleAudio reports whether playback is now paused, and the button
							// shows play or pause to match.
							boolean isPaused = JulietAudioManager.toggleAudio();

							if(isPaused) {
								((ImageView)arg0).setImageResource(R.drawable.timeline_audio_play_button);
							} else {
								((ImageView)arg0).setImageResource(R.drawable.timeline_audio_pause_button);
							}
						}
					});

				} else if("media".equalsIgnoreCase(eventType)) {

					// Photo and video rows. States 3 and 2 show the sending strip with a small
					// preview. Expiration states 1 and 2 show the expired strip. Everything else
					// shows the full media.
					viewHolder.media.setVisibility(View.VISIBLE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.secretDescription.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					registerForContextMenu(viewHolder.photoView);

					if((timelineItem.state == 3 || timelineItem.state == 2) && viewHolder.sendProgress != null) {

						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setVisibility(View.VISIBLE);
						viewHolder.media.setVisibility(View.GONE);
						viewHolder.sendPreviewView.setImageBitmap(null);
						viewHolder.expiredTimestampView.setVisibility(View.GONE);

						if(!timelineItem.isSecret) {
							
							// Previews load from the item's own file when it has one. Videos
							// always use the cached file for kind 4, and a missing file path uses
							// kind 0.
							String fileURI = timelineItem.file == null ? null : "file://" + timelineItem.file;
							if(fileURI == null || "video".equalsIgnoreCase(mediaType)) {
								fileURI = MediaHelper.getFileUriForItemId(context, itemId, "video".equalsIgnoreCase(mediaType) ? 4 : 0);
							}
							// Previews are 50 dp square, for example 100 px at density 2. Secret
							// items show a lock icon instead of their content.
							picasso.load(fileURI)
							.resize((int) (50 * screenDensity), (int) (50 * screenDensity), true)
							.into(viewHolder.sendPreviewView);

						} else {
							viewHolder.sendPreviewView.setImageResource(R.drawable.timeline_media_lock_small);
						}

						if(timelineItem.isSendError) {

							viewHolder.sendProgressBar.setVisibility(View.GONE);
							progressBundles.remove(itemId);
							registerForContextMenu(viewHolder.sendErrorView);
							viewHolder.sendErrorView.setTag(itemId);
							viewHolder.sendErrorView.setVisibility(View.VISIBLE);
							viewHolder.sendErrorView.setText(R.string.timeline_read_receipts_error);

						} else {

							viewHolder.sendProgressBar.setVisibility(View.VISIBLE);
							viewHolder.sendErrorView.setVisibility(View.GONE);
							Bundle bundle = progressBundles.get(itemId);
							int total = -1;
							int current = 0;
							if(bundle != null) {
								total = bundle.getInt("total", -1);
								current = bundle.getInt("current", 0);
							}

							// Example: a bundle with current 40 and total 100 draws 40 of 100.
							// Without a bundle the bar is set to max 0 and progress 100.
							if(total != -1) {
								viewHolder.sendProgressBar.setMax(total);
								viewHolder.sendProgressBar.setProgress(current);
							} else {
								viewHolder.sendProgressBar.setMax(0);
								viewHolder.sendProgressBar.setProgress(100);
							}
						}

					} else if(timelineItem.secretExpirationState == 1 || timelineItem.secretExpirationState == 2) {

						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setVisibility(View.VISIBLE);
						viewHolder.media.setVisibility(View.GONE);
						viewHolder.sendPreviewView.setImageBitmap(null);
						if(viewHolder.sendProgressBar != null) {
							viewHolder.sendProgressBar.setVisibility(View.GONE);
						}
						if(viewHolder.sendErrorView != null) {
							viewHolder.sendErrorView.setVisibility(View.GONE);
						}
						
						viewHolder.expiredTimestampView.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setImageResource(R.drawable.timeline_media_lock_small);

						// expiredAt is stored in seconds, so it is multiplied by 1000 before
						// formatting.
						date.setTime(timelineItem.expiredAt * 1000L);
						String expiredDate = mediumDateFormat.format(date);
						String time = shortTimeFormat.format(date);
						viewHolder.expiredTimestampView.setText(getSupportActivity().getResources().getString(R.string.timeline_media_expired, expiredDate, time));

					} else {

						boolean isVideo = "video".equalsIgnoreCase(mediaType);

						viewHolder.photoView.setImageBitmap(null);

						// The partner's media is aligned right and this user's left, matching the
						// avatar sides.
						if(isOther) {
							RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.media.getLayoutParams();
							l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
							viewHolder.media.setLayoutParams(l);
						} else {
							RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) viewHolder.media.getLayoutParams();
							l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
							viewHolder.media.setLayoutParams(l);
						}

						viewHolder.secretDescription.setVisibility(View.GONE);
						// Touch and click handlers are reset first, because a recycled view may
						// come from a secret photo row.
						viewHolder.photoView.setOnTouchListener(null);
						viewHolder.photoView.setOnClickListener(clickListener);
						viewHolder.mediaMore.setVisibility(View.VISIBLE);
						viewHolder.mediaMore.setImageResource(R.drawable.timeline_media_more);

						if(isVideo) {

							viewHolder.play.setVisibility(View.VISIBLE);
							viewHolder.mediaMore.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									showActionSheet(itemId);
								}
							});

							// Videos show the cached thumbnail with a play icon. The more button
							// opens the action sheet.
							picasso.load(MediaHelper.getFileUriForItemId(context, itemId, MediaHelper.VIDEO_THUMB))
							.resize(imageWidth, imageHeight, true)
							.centerCrop()
							.into(viewHolder.photoView);

						} else {

							viewHolder.play.setVisibility(View.GONE);
	
							if(timelineItem.isSecret) {
	
								viewHolder.photoView.setOnClickListener(null);
								viewHolder.secretDescription.setVisibility(View.VISIBLE);
								// The caption follows the expiration state: 3 shows the locked
								// text and 4 the view-once text. Anything else shows the remaining
								// seconds, for example 10000 ms as 10.
								if(timelineItem.secretExpirationState == 3) {
									viewHolder.secretDescription.setText(R.string.timeline_secret_locked);
								} else if(timelineItem.secretExpirationState == 4) {
									viewHolder.secretDescription.setText(R.string.timeline_secret_once);
								} else {
									viewHolder.secretDescription.setText(TimelineFragment.this.getSupportActivity().getResources().getString(R.string.timeline_secret_timed, timelineItem.secretExpiration / 1000));
								}
								// Secret photos get a delete button instead of the action sheet.
								viewHolder.mediaMore.setImageResource(R.drawable.timeline_media_delete);
								viewHolder.mediaMore.setOnClickListener(new DeleteListener(timelineItem));
	
								// The image goes through the secret transformation. A failed load
								// starts a download through imageLoadingErrorCallback.
								picasso.load(MediaHelper.getFileUriForItemId(context, itemId, MediaHelper.IMAGE))
								.transform(MediaHelper.getSecretPictureTransformation(getSupportActivity(), MediaHelper.getFileUriForItemId(context, itemId, MediaHelper.IMAGE)))
								.resize(imageWidth, imageHeight, true)
								.centerCrop()
								.into(viewHolder.photoView, imageLoadingErrorCallback);
	
								if(!(timelineItem.secretExpirationState == 1 || timelineItem.secretExpirationState == 2)) {
									
									viewHolder.photoView.setOnClickListener(hideMenuAndKeyboardClickListener);
									viewHolder.photoView.setOnTouchListener(new View.OnTouchListener() {
	
										@Override
										public boolean onTouch(View view, MotionEvent event) {
	
											boolean handled = false;
	
											if(event.getAction() == MotionEvent.ACTION_DOWN) {
	
												// The stored item is read on each press, so the 200
												// ms delayed show uses the current state; only a
												// state 0 item is shown.
												TimelineItem currentItem = database.getTimelineItem(timelineItem.itemId);
												if(currentItem != null) {
	
													preventSecretViewing = false;
	
													if(currentItem.state == 0) {
														secretHandler.postDelayed(new Runnable() {
															
															@Override
															public void run() {
																showSecretView(timelineItem);
															}
														}, 200);
													}
	
													handled = true;
												}
	
											} else if(event.getAction() == MotionEvent.ACTION_UP) {
	
												// Lifting the finger hides the overlay, which may
												// expire a view-once or timed-out item. Cancel
												// events only log, and the list's touch listener
												// handles those.
												hideSecretView(timelineItem);
												handled = true;
	
											} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
												Trace.d("TimelineFragment", "Secret View Cancelled.");
											}
	
											return handled;
										}
									});
								}

							} else {

								// Plain photos open the action sheet from the more button and the
								// viewer on tap.
								viewHolder.mediaMore.setOnClickListener(new View.OnClickListener() {
	
									@Override
									public void onClick(View arg0) {
										showActionSheet(itemId);
									}
								});
								picasso.load(MediaHelper.getFileUriForItemId(context, itemId, MediaHelper.IMAGE))
								.resize(imageWidth, imageHeight, true)
								.centerCrop()
								.into(viewHolder.photoView, imageLoadingErrorCallback);
							}
						}
					}

				} else if("location".equalsIgnoreCase(eventType)) {

					registerForContextMenu(viewHolder.photoView);
					viewHolder.media.setVisibility(View.VISIBLE);
					viewHolder.expiredTimestampView.setVisibility(View.VISIBLE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.secretDescription.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);

					// A location still sending (state 3) shows the sending strip, with the venue
					// category icon when mapData has a venue, or the map image otherwise.
					if(timelineItem.state == 3 && viewHolder.sendProgress != null) {

						viewHolder.sendProgress.setVisibility(View.VISIBLE);
						viewHolder.sendPreviewView.setVisibility(View.VISIBLE);
						viewHolder.media.setVisibility(View.GONE);
						viewHolder.category.setVisibility(View.INVISIBLE);

						try {

							if(timelineItem.mapData != null) {

								JSONObject data = new JSONObject(timelineItem.mapData);
								if(data.has("venue")) {

									viewHolder.sendPreviewView.setVisibility(View.INVISIBLE);
									viewHolder.location.setVisibility(View.VISIBLE);
									viewHolder.category.setVisibility(View.VISIBLE);
									viewHolder.locationAddressView.setVisibility(View.INVISIBLE);
									viewHolder.locationNameView.setVisibility(View.INVISIBLE);
									viewHolder.categoryImage.setImageBitmap(null);

									JSONObject venue = data.optJSONObject("venue");
									String category = venue.optString("categoryID");

									if (category != null) {

										// Try to load categories if it hasn't already.
										foursquareManager.loadCategoriesAsynchronously();

										// The category icons are requested asynchronously. Until
										// they arrive, getCategoryIcon returns null and the white
										// pin is shown.
										String categoryIcon = foursquareManager.getCategoryIcon(category);
										if(categoryIcon != null) {
											picasso.load(categoryIcon)
											.into(viewHolder.categoryImage);
										} else {
											picasso.cancelRequest(viewHolder.categoryImage);
											viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
										}
										
									} else {

										picasso.cancelRequest(viewHolder.categoryImage);
										viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						String fileURI = MediaHelper.getFileUriForItemId(context, itemId, MediaHelper.LOCATION);
						picasso.load(fileURI)
						.resize(imageWidth, imageHeight, true)
						.centerCrop()
						.into(viewHolder.sendPreviewView);

						// A send error hides the progress bar and shows the error text; otherwise
						// the same progress rules as media apply.
						if(timelineItem.isSendError) {

							viewHolder.sendProgressBar.setVisibility(View.GONE);
							viewHolder.sendErrorView.setVisibility(View.VISIBLE);

						} else {

							viewHolder.sendProgressBar.setVisibility(View.VISIBLE);
							viewHolder.sendErrorView.setVisibility(View.GONE);
							Bundle bundle = progressBundles.get(itemId);
							int total = -1;
							int current = 0;
							if(bundle != null) {
								total = bundle.getInt("total", -1);
								current = bundle.getInt("current", 0);
							}

							if(total != -1) {
								viewHolder.sendProgressBar.setMax(total);
								viewHolder.sendProgressBar.setProgress(current);
							} else {
								viewHolder.sendProgressBar.setMax(0);
								viewHolder.sendProgressBar.setProgress(100);
							}
						}
					} else {

						try {

							viewHolder.mediaMore.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									showActionSheet(itemId);
								}
							});

							// A sent location with a venue shows name, address and category icon
							// instead of the map image. mapData that does not parse skips the rest
							// of this branch.
							if(timelineItem.mapData != null) {
								JSONObject data = new JSONObject(timelineItem.mapData);
								if(data.has("venue")) {
	
									viewHolder.media.setVisibility(View.GONE);
									viewHolder.location.setVisibility(View.VISIBLE);
									viewHolder.category.setVisibility(View.VISIBLE);

									viewHolder.location.setOnClickListener(clickListener);
	
									viewHolder.locationAddressView.setVisibility(View.VISIBLE);
									viewHolder.locationNameView.setVisibility(View.VISIBLE);
									viewHolder.locationAddressView.setOnClickListener(clickListener);
									viewHolder.locationNameView.setOnClickListener(clickListener);

									JSONObject venue = data.optJSONObject("venue");
									// The second line is the category name and the address joined
									// by a comma, or whichever of the two is present.
									String addressString = venue.optString("categoryName","");
									
									if (venue.has("address") ) {
										
										if (addressString.length() != 0 ) {
											addressString = addressString + ", "+venue.getString("address");
										} else {
											addressString = venue.getString("address");	
										}
									}
							
									viewHolder.locationAddressView.setText(addressString);
									viewHolder.locationNameView.setText(venue.optString("name"));
	
									viewHolder.categoryImage.setImageBitmap(null);
	
									String category = venue.optString("categoryID");
									if (category != null) {

										// Try to load categories if it hasn't already.
										foursquareManager.loadCategoriesAsynchronously();

										String categoryIcon = foursquareManager.getCategoryIcon(category);
										if(categoryIcon != null) {
											picasso.load(categoryIcon)
											.error(R.drawable.location_pin_white)
											.into(viewHolder.categoryImage);
										} else {
											picasso.cancelRequest(viewHolder.categoryImage);
											viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
										}
										
									} else {
										picasso.cancelRequest(viewHolder.categoryImage);
										viewHolder.categoryImage.setImageResource(R.drawable.location_pin_white);
									}

									RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewHolder.category.getLayoutParams();
									RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) viewHolder.locationNameView.getLayoutParams();
									RelativeLayout.LayoutParams addressParams = (RelativeLayout.LayoutParams) viewHolder.locationAddressView.getLayoutParams();
									// The icon sits on the outer edge for each sender (left for
									// this user, right for the partner), with the text beside it.
									if(from.equalsIgnoreCase(user.userID)) {
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
	
										nameParams.addRule(RelativeLayout.RIGHT_OF,viewHolder.category.getId());
										nameParams.addRule(RelativeLayout.LEFT_OF,0);
	
										addressParams.addRule(RelativeLayout.RIGHT_OF,viewHolder.category.getId());
										addressParams.addRule(RelativeLayout.LEFT_OF,0);
									} else {
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
										imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	
										nameParams.addRule(RelativeLayout.LEFT_OF,viewHolder.category.getId());
										nameParams.addRule(RelativeLayout.RIGHT_OF,0);
	
										addressParams.addRule(RelativeLayout.LEFT_OF,viewHolder.category.getId());
										addressParams.addRule(RelativeLayout.RIGHT_OF,0);
									}
	
									viewHolder.category.setLayoutParams(imageParams);
									viewHolder.locationNameView.setLayoutParams(nameParams);
									viewHolder.locationAddressView.setLayoutParams(addressParams);
								} else {
	
									// Without a venue the stored map image is shown, and a tap
									// opens the location through clickListener.
									viewHolder.photoView.setImageBitmap(null);
									viewHolder.photoView.setOnClickListener(clickListener);

									String fileURI = MediaHelper.getFileUriForItemId(context, itemId, MediaHelper.LOCATION);
									picasso.load(fileURI)
									.resize(imageWidth, imageHeight, true)
									.centerCrop()
									.into(viewHolder.photoView);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				} else if("nudge".equalsIgnoreCase(eventType)) {

					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.VISIBLE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);

					// The nudge icon and text follow the same sides as the avatars.
					RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewHolder.nudgeImageView.getLayoutParams();
					RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) viewHolder.nudgeMessageView.getLayoutParams();

					if(from.equalsIgnoreCase(user.userID)) {
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
	
						messageParams.addRule(RelativeLayout.RIGHT_OF,viewHolder.nudgeImageView.getId());
						messageParams.addRule(RelativeLayout.LEFT_OF,0);

						viewHolder.nudgeImageView.setImageResource(R.drawable.timeline_nudge_icon);
					} else {
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
						imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						messageParams.addRule(RelativeLayout.RIGHT_OF,0);
						messageParams.addRule(RelativeLayout.LEFT_OF,viewHolder.nudgeImageView.getId());

						viewHolder.nudgeImageView.setImageResource(R.drawable.timeline_nudge_icon_other);
					}

					viewHolder.nudgeImageView.setLayoutParams(imageParams);
					viewHolder.nudgeMessageView.setLayoutParams(messageParams);
					
				} else if("pair".equalsIgnoreCase(eventType)) {

					// Pair rows show both avatars and a centred message. The data section stays
					// INVISIBLE rather than GONE, so it keeps its space.
					viewHolder.media.setVisibility(View.GONE);
					viewHolder.audio.setVisibility(View.GONE);
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.text.setVisibility(View.GONE);
					viewHolder.nudge.setVisibility(View.GONE);
					viewHolder.play.setVisibility(View.GONE);
					viewHolder.sticker.setVisibility(View.GONE);
					viewHolder.pair.setVisibility(View.VISIBLE);
					viewHolder.data.setVisibility(View.INVISIBLE);

					String pairType = timelineItem.pairType;
					User other = user.other;
					// Used when no partner exists yet.
					String otherName = getSupportActivity().getResources().getString(R.string.default_partner_name);
					if(other != null) {
						otherName = other.name;
					}

					if(viewHolder.pairTimestampView != null) {

						// Only show it if it changed
						Object o = viewHolder.pairTimestampView.getTag();
						// The long date is formatted only when the view's tag shows a different
						// item.
						if(o == null || !(o instanceof String) || !((String) o).equalsIgnoreCase(itemId)) {

							Date date = new Date(timestamp);
							String dateString = pairTimestampFormatter.format(date);
							viewHolder.pairTimestampView.setText(dateString);
							viewHolder.pairTimestampView.setTag(itemId);
						}
					}

					// Show profile pictures.
					picasso.load(MediaHelper.getFileUriForUserProfilePicture(context, user.userID))
					.noFade()
					.placeholder(R.drawable.me_default)
					.error(R.drawable.me_default)
					.transform(profileCircleTransformation)
					.into(viewHolder.pairImageView);

					if(other != null) {
						picasso.load(MediaHelper.getFileUriForUserProfilePicture(context, other.userID))
						.noFade()
						.placeholder(R.drawable.partner_default)
						.error(R.drawable.partner_default)
						.transform(profileCircleTransformation)
						.into(viewHolder.pairOtherImageView);
					} else {
						viewHolder.pairOtherImageView.setImageResource(R.drawable.partner_default);
					}

					// The avatars are reloaded on every bind; the message and layout are skipped
					// when the same item is already bound.
					Object o = viewHolder.pairMessageView.getTag();
					if(o != null && (o instanceof String) && ((String)o).equalsIgnoreCase(itemId)) {
						return itemView;
					}

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.pairImageView.getLayoutParams();
					RelativeLayout.LayoutParams otherParams = (RelativeLayout.LayoutParams) viewHolder.pairOtherImageView.getLayoutParams();
					// The avatars overlap by 5 dp each (10 px at density 2) for pair and rekindle,
					// and sit 10 dp apart for unpair.
					params.rightMargin = (int) (-5 * screenDensity);
					otherParams.leftMargin = (int) (-5 * screenDensity);

					if("pair".equalsIgnoreCase(pairType)) {
						viewHolder.pairMessageView.setText(getSupportActivity().getResources().getString(R.string.timeline_pair, otherName));
					} else if("unpair".equalsIgnoreCase(pairType)) {
						viewHolder.pairMessageView.setText(getSupportActivity().getResources().getString(R.string.timeline_unpair, otherName));
						params.rightMargin = (int) (10 * screenDensity);
						otherParams.leftMargin = (int) (10 * screenDensity);
					} else if("rekindle".equalsIgnoreCase(pairType)) {
						viewHolder.pairMessageView.setText(getSupportActivity().getResources().getString(R.string.timeline_rekindle, otherName));
					} else {
						viewHolder.pairMessageView.setText("");
					}

					viewHolder.pairImageView.setLayoutParams(params);
					viewHolder.pairOtherImageView.setLayoutParams(otherParams);
					viewHolder.pairMessageView.setTag(itemId);

				} else {
					// Unknown event types keep the reset layout and are only logged.
					Trace.d("TimelineFragment", "The unknown item is " + itemId);
				}
			}

			return itemView;
		}
	}

    /**
     * Per-row cache of child views, stored as the row's tag. id is the item the row last showed,
     * read by onCreateContextMenu for long presses on the row.
     */
    private static class ViewHolder {
        View archive;
        View audio;
        ImageView audioImage;
        TextView audioInfo;
        ImageView audioPauseImage;
        ProgressBar audioProgressBar;
        ImageView avatarView;
        org.holoeverywhere.widget.FrameLayout category;
        ImageView categoryImage;
        View data;
        View errorView;
        TextView expiredTimestampView;
        String id;
        View location;
        TextView locationAddressView;
        TextView locationNameView;
        View media;
        ImageView mediaMore;
        TextView messageView;
        View more;
        View nudge;
        ImageView nudgeImageView;
        TextView nudgeMessageView;
        ImageView otherAvatarView;
        View pair;
        ImageView pairImageView;
        TextView pairMessageView;
        ImageView pairOtherImageView;
        TextView pairTimestampView;
        ImageView photoView;
        View play;
        TextView readReceiptView;
        TextView secretDescription;
        TextView sendErrorView;
        ImageView sendPreviewView;
        View sendProgress;
        ProgressBar sendProgressBar;
        View sticker;
        View stickerLoadingIcon;
        View stickerLoadingMessage;
        ImageView stickerView;
        View text;
        TextView timestampView;
    }

    /**
     * Animates the wallet offset between minimum and maximum with SmoothInterpolator. It steps the
     * Scroller from its own Handler about every 16 ms and pushes each value to mainContent and the
     * wallet.
     */
    class WalletScroller extends Scroller {
        private int fullDuration = 800;
        /**
         * 1000 / 60 in integer arithmetic is 16 ms per step.
         */
        int RUNNABLE_INTERVAL = 1000 / 60;
        int lastY = 0;
        int minimum = 0;
        int maximum = Integer.MAX_VALUE;
        /**
         * True while the step runnable is queued, so starting several scrolls does not queue
         * several runnables.
         */
        boolean scheduled = false;
        Handler handler;

        public WalletScroller(Context context) {
            super(context, new SmoothInterpolator());
            handler = new Handler();
        }

        // Fraction of the full duration needed to cover the given fraction of the wallet height
        private float computeTimeNeeded(float distanceLeft) {
            // Simplifies to distanceLeft^0.2. Example: half the wallet height gives about 0.87, or
            // 696 ms of the 800 ms full duration. One percent gives about 0.40, or 318 ms, so
            // short moves still animate visibly.
            double timeCovered = -1.0f * Math.pow(-1.0f * (1.0f - distanceLeft - 1.0f), 0.2) + 1.0f;
            float timeLeft = (float) (1.0f - timeCovered);
            return timeLeft;
        }

        /**
         * mainContent moves relative to the closed strip while the wallet gets the absolute value.
         * Example: offset 108 with minimum 108 puts mainContent at 0.
         */
        private void setOffset(int offset) {
            mainContent.setOffsetY(offset - minimum);
            wallet.setOffset(offset);
        }

        /**
         * Sets the resting position without animation.
         */
        public void setStart(int start) {
            lastY = start;
            setFinalY(start);
        }

        public void setMinimum(int minimumNew) {
            minimum = minimumNew;
        }

        /**
         * A wallet resting exactly at the old maximum moves to the new one, so an open wallet
         * follows a change of screen size.
         */
        public void setMaximum(int maximum) {
            int previousMaximum = this.maximum;
            this.maximum = maximum;
            if (getFinalY() == previousMaximum) {
                setOffset(maximum);
                setFinalY(maximum);
            }
        }

        /**
         * Moves by dy from the current target, so successive drag steps add up. The duration
         * depends on dy's share of walletHeight.
         */
        public void scrollY(int dy) {
            float distanceLeft = Math.abs((float)dy) / walletHeight;
            int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);
            startScroll(getFinalX(), getFinalY(), getFinalX(), dy, duration);
        }

        /**
         * Animated moves turn on the drawing caches and time the move by distance. Immediate moves
         * set the target and apply the offset at once.
         */
        public void scrollTo(int y, boolean immediate) {
            if (!immediate) {
                float distanceLeft = Math.abs((float) (y - getFinalY())) / walletHeight;
                int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);

                if (wallet != null) {
                    wallet.setDrawingCacheEnabled(true);
                }
                if (mainContent != null) {
                    mainContent.setDrawingCacheEnabled(true);
                }
                startScroll(getFinalX(), getFinalY(), getFinalX(), y - getFinalY(), duration);
            } else {
                setFinalY(y);
                setOffset(y);
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Clamps the end point into range. Example: minimum 108, maximum 1120, start 1000 and
            // dy 300 become dy 120.
            if ((startY + dy) > maximum) {
                dy = maximum - startY;
            }
            if ((startY + dy) < minimum) {
                dy = minimum - startY;
            }
            super.startScroll(startX, startY, dx, dy, duration);

            // Starts the step loop only when it is not already running; a new scroll during an
            // animation reuses it.
            if (!scheduled) {
                scheduled = true;
                handler.postDelayed(runnable, 1);
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Calls without a duration take 250 ms.
            startScroll(startX, startY, dx, dy, 250);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Advances the animation, reschedules itself while it is unfinished, and applies
                // either the final or the current Y.
                computeScrollOffset();
                if (!isFinished()) {
                    handler.postDelayed(this, RUNNABLE_INTERVAL);
                }
                int y;
                if (isFinished()) {
                    y = getFinalY();
                } else {
                    y = getCurrY();
                }
                setOffset(y);
                lastY = y;
                // At the end the loop stops and the drawing caches turned on for the animation are
                // released.
                if (isFinished()) {
                    scheduled = false;
                    if (wallet != null) {
                        wallet.setDrawingCacheEnabled(false);
                    }
                    if (mainContent != null) {
                        mainContent.setDrawingCacheEnabled(false);
                    }
                }
                // The root is invalidated so the moved children are redrawn each step.
                entireView.invalidate();
            }
        };
    }

    /**
     * GestureDetector that offers each touch to the wallet first and routes unhandled releases to
     * GestureListener.onUp, which the base class has no callback for.
     */
    class WalletGestureDetector extends GestureDetector {
        public GestureListener gestureListener;

        public WalletGestureDetector(GestureListener listener) {
            super(TimelineFragment.this.getSupportActivity(), listener);
            gestureListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;
            int[] locationWindow = new int[2];
            wallet.getLocationInWindow(locationWindow);
            // Example: wallet top at 0, a closed strip of 108 px and mainContent offset 0 send
            // touches with Y below 108 to the wallet. GestureListener reads getRawX and getRawY,
            // which setLocation leaves unchanged.
            int walletStartY = (int)event.getRawY() - locationWindow[1];
            int walletOffsetY = mainContent.getOffsetY();
            // Touches within the wallet's visible area go to the wallet, in wallet coordinates
            if (walletStartY < (walletMinOffset+walletOffsetY)) {
                event.setLocation(event.getRawX(), walletStartY);
                result = wallet.dispatchTouchEvent1(event);
            }
            // A release the wallet did not consume snaps the wallet open or closed.
            if (!result && event.getAction() == MotionEvent.ACTION_UP) {
                result = onUp(event);
            }
            // The base detector always sees the event, so taps, scrolls and downs still reach
            // GestureListener.
            return super.onTouchEvent(event) || result;
        }

        public boolean onUp(MotionEvent e) {
            return gestureListener.onUp(e);
        }
    }

}
