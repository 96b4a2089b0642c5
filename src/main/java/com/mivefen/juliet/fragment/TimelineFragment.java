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

/**
 * Hosts the chat timeline and its input bar, and takes the keyboard, sticker, audio, wallet,
 * action sheet and tutorial callbacks for them.
 */
public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
        AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate,
        ActionSheetFragment.ActionSheetFragmentDelegate,
        TutorialSelfieFragment.TutorialSelfieFragmentDelegate,
        TutorialStickerFragment.TutorialStickerFragmentDelegate,
        TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {
    private static final int GET_LOCATION = 8;
    private static final String TAG = "TimelineFragment";
    private ImageButton plusButton, sendButton;
    private ImageView plusImage;
    private ImageView stickerButton;
    private StickerKeyboardView stickerKeyboardView;
    private PopupWindow stickerPopup;
    private TextView badge;
    private EditText textEdit;
    private HorizontalScrollView actionMenu;
    boolean _isactionMenuShowing = false;
    boolean _isEmojiKeyboardShowing = false;
    boolean _isStickerKeyboardShowing = false;
    boolean _isStickerKeyboardHidden = false;
    boolean _isWalletShowing = false;
    private ListView timelineList;
    private ContentFrameLayout mainContent;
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
    ViewTreeObserver.OnGlobalLayoutListener observer;
    private LocalBroadcastManager localBroadcastManager;
    private LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();
    private ContentRelativeLayout entireView;
    private WalletGestureDetector gestureDetector;
    private RelativeLayout bottomBar;
    private TutorialFragment tutorialFragment;
    private TimelineAdapter timelineAdapter;
    private final int TIMELINE_MINIMUM_WINDOW = 100;
    private final int TIMELINE_INCREMENT = 100;
    private final int TIMELINE_WINDOW = 400;
    /**
     * The window starts at the minimum size of 100 rows. An offset of 0 is treated as showing the
     * newest rows, and a selection of -1 means no row is selected.
     */
    private int timelineLimit = TIMELINE_MINIMUM_WINDOW;
    private int timelineOffset = 0;
    private int timelineSelection = -1;
    private int keyboardHeight;
    private boolean tabletMode = false;
    private boolean isInTimeline = false;
    private boolean isTimelineLoading = false;
    public static final int PICTURE = 1;
    public static final int SELECT_SKETCH = 2;
    private static final int TAKE_VIDEO = 4;
    private static final int SELECT_VIDEO = 5;
    public static final int WALLET_PICTURE = 11;
    boolean _isChangingOrientation = false;
    boolean _isActionSheetShowing = false;
    boolean _isTutorialShowing = false;
    boolean _tutorialShown = false;
    private int walletHeight = 0;
    private int actionBarHeight = 0;
    private int walletMinOffset = 0;
    private View fragmentView = null;
    private ActionSheetFragment actionSheetFragment = null;
    private final GrandCentralDispatch.Dispatchable typingTimeoutRunnable = new GrandCentralDispatch.Dispatchable() {
        @Override
        public void run() {
            // Status 0 is sent only while the user's status is still 5, so a status changed
            // elsewhere in the meantime is not overwritten.
            if (TimelineFragment.this.user.status == 5) {
                PollingService.sendLiveStatus(0);
            }
        }
    };
    private boolean updateTimelineBacklog = false;
    private boolean updateTimelineInProgress = false;
    private Handler secretHandler = new Handler();
    public boolean preventSecretViewing = false;
    private HashMap<String, Long> secretViewTimerMap = null;
    private String currentContextItemID = null;
    /**
     * -2 marks that no orientation has been saved; it is checked in onCreateView.
     */
    private int previousSensorSetting = -2;
    private HashMap<String, Bundle> progressBundles = new HashMap<String, Bundle>();

    @Override
    @TargetApi(9)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline_fragment, container, false);
        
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
        timelineAdapter = new TimelineAdapter(getSupportActivity());
        timelineList.setAdapter(timelineAdapter);
        timelineList.setVisibility(View.VISIBLE);
        timelineList.setDividerHeight(0);

        timelineList.requestFocus();

        updateTimeline(false);

        if (Build.VERSION.SDK_INT >= 9) {
            actionMenu.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // set wallet to the screen height
        DisplayMetrics displaymetrics = getSupportActivity().getResources().getDisplayMetrics();
        walletHeight = displaymetrics.widthPixels;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wallet.getLayoutParams();
        params.height = displaymetrics.heightPixels;
        wallet.setLayoutParams(params);
        
        // get height of action bar
        TypedValue tv = new TypedValue();
        // If the theme has no action bar size, actionBarHeight stays 0.
        if (getSupportActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displaymetrics);
        }

        // define the 'sticky' portion of the wallet
        walletMinOffset = (int) ((float) 54.0 * getSupportActivity().getResources().getDisplayMetrics().density);
        // For example, at density 2 on a 1280 px tall screen the minimum is 108 px and the last
        // two spans are 1040 and 1120 px. The scroller maximum below uses the same 80 dp formula
        // and must stay in step with it.
        wallet.setMovementSpan(walletMinOffset, walletHeight, (int) (displaymetrics.heightPixels - 120.0f * displaymetrics.density), (int) (displaymetrics.heightPixels - 80.0f * displaymetrics.density));

        // set initial offset
        wallet.setOffset(walletMinOffset);
        
        gestureDetector = new WalletGestureDetector(new GestureListener());
        walletScroller = new WalletScroller(getSupportActivity());
        walletScroller.setMinimum(walletMinOffset);
        walletScroller.setMaximum((int) (displaymetrics.heightPixels - 80.0f * displaymetrics.density));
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
                    prepareAdditionMenu();
                }
            }, 1000);

        // set on tap listener to capture any clicks 
        timelineOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean prevent = false;
                Activity activity = getSupportActivity();

                // While the side menu or the wallet is showing, the overlay consumes every touch
                // so the timeline underneath gets none.
                if (activity != null && activity instanceof TimelineActivity) {
                    prevent = ((TimelineActivity) activity).isSideMenuShowing;
                }

                if (!prevent) {
                    prevent = _isWalletShowing;
                }

                return prevent;
            }
        });
        
        mainContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        mainContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
	                // A swipe is logged only when the menu has scrolled more than 20 px since the
	                // last logged position. Returning false leaves scrolling to the scroll view.
	                if(event.getAction() == MotionEvent.ACTION_UP && Math.abs(actionMenu.getScrollX() - oldScrollX) > 20) {
	                    Analytics.logEvent("TIMELINE_ACTION_MENU_SWIPE");
	                    oldScrollX = actionMenu.getScrollX();
	                }
                    return false;
                }
            });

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
                    // The secret view closes when the finger lifts or the gesture is cancelled.
                    // While it is showing, list touches are consumed so the list does not scroll
                    // or click.
                    if (secretView.isShowing() && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                        // hide the secret view when it is released
                        hideSecretView(secretView.getItem());
                    }

                    return secretView.isShowing();
                }
            });
        
        // Drawn above its siblings so the list and wallet do not cover the input bar.
        bottomBar.bringToFront();
        // The empty listener makes the bar clickable, so taps on it stop there instead of reaching
        // the content behind, whose click hides the menu and keyboard.
        bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleActionMenu();
                }
            });
        
        sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = textEdit.getText().toString();
                    textPressed(message);
                }
            });
        
        stickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideActionMenu();
                    // The soft keyboard is requested first and the sticker keyboard is removed 300
                    // ms later, so the two overlap briefly instead of leaving a gap.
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
        
        textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (delegate != null) {
                            delegate.timelineDidStartEditing();
                        }

                        // A zero offset means the list already shows the newest window, so
                        // scrolling is enough. Otherwise the window is reset to the newest rows
                        // and reloaded with the selection at the last row of the limit.
                        if (isInTimeline) {
                            if (timelineOffset == 0) {
                                scrollToBottom();
                            } else {
                                timelineOffset = 0;
                                timelineSelection = timelineLimit;

                                updateTimelineInternal();
                            }
                        }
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
        
        textEdit.addTextChangedListener(new TextWatcher() {
	            private int numLinesBeforeChange = -1;
                private int currentUINumLines = 1;
                private int MAX_UI_LINES = 4;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    numLinesBeforeChange = textEdit.getLineCount();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only the changed range, from start for count characters, is converted to
                    // emoticons.
                    Emoticons.stringToEmoticonString(getSupportActivity(), (SpannableStringBuilder) s, start, count, true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int lineCount = textEdit.getLineCount();

                    // The bar grows to at most four lines of height; more text than that leaves
                    // the bar at four lines.
                    if (lineCount > MAX_UI_LINES) {
                        lineCount = MAX_UI_LINES;
                    }

                    // Resize only when the line count has moved since beforeTextChanged, and only
                    // when it differs from the height the bar is already sized for.
                    if (lineCount != numLinesBeforeChange) {
                        if (lineCount != currentUINumLines) {
                            // resize the bottom bar to fit the text
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                            int lineHeight = textEdit.getLineHeight();

                            // The padding is everything in the bar that is not text lines, taken
                            // from the current height. For example, a 100 px bar with 1 line of 20
                            // px gives 80 px of padding, so 3 lines give 80 + 60 = 140 px.
                            int padding = params.height - (currentUINumLines * lineHeight);
                            int newHeight = padding + (lineCount * lineHeight);

                            params.height = newHeight;
                            bottomBar.setLayoutParams(params);

                            currentUINumLines = lineCount;
                        }
                    }

                    // Whitespace-only text counts as empty, which disables send.
                    if ((s.toString().trim()).length()>0) {
                        sendButton.setEnabled(true);
                        PollingService.sendLiveStatus(5);
                        
                        // Each non-blank edit cancels the pending timeout before arming a new one,
                        // so only the last edit's timer runs and status 0 goes out 2 s after
                        // typing stops.
                        GrandCentralDispatch.cancelAllBackground(typingTimeoutRunnable);
                        GrandCentralDispatch.runInBackgroundHighDelayed(typingTimeoutRunnable, 2000);
                    } else {
                        sendButton.setEnabled(false);
                        // Clearing the field sends status 0 only if status 5 is still set, so
                        // repeated blank edits do not resend it.
                        if (user.status == 5) {
                            PollingService.sendLiveStatus(0);
                        }
                    }
                }
            });
        textEdit.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                    // Returning false lets the editor's default handling of the action run after
                    // the message has been sent.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND) {
                        String message = textEdit.getText().toString();
                        textPressed(message);
                    }
                    return false;
                }
            });

        textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // This watcher is added after the line-count watcher, so both see the same
                    // edit. The newline is stripped and the text sent only when enter_to_send is
                    // true; with the setting missing or false, the newline stays in the field.
                    if(s.toString().contains("\n")) {
                        Object enterToSend = user.getSettings("enter_to_send");

                        if (enterToSend != null && (Boolean) enterToSend) {
                            String message = s.toString().replaceAll("\n", "");
                            textPressed(message);
                        }
                    }
                }
            });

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
                    TwitterManager.getInstance(getSupportActivity()).handleCallback(data);
                }
            }
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Object value = extras.get(Intent.EXTRA_STREAM);
                
                Uri uri = (Uri) value;
                String mimeType = getSupportActivity().getContentResolver().getType(uri);

                // When the content resolver gives no type, the type is taken from the extension in
                // the URI string. If neither yields one, the share is rejected with a toast.
                if (mimeType == null) {
                    // fall back to the file extension
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    if (extension != null) {
                        mimeType = mime.getMimeTypeFromExtension(extension);
                    }
                }

                Trace.d(TAG,String.format("The content type is %s",mimeType));
                // A text share is sent as the URI's encoded path, except vCards, which are
                // refused.
                if (mimeType != null && mimeType.startsWith("text/")) {
                    String extension = mime.getExtensionFromMimeType(mimeType);
                    String encoded = ((Uri) value).getEncodedPath();

                    if ("vcf".equalsIgnoreCase(extension)) {
                        Toast.makeText_3(getSupportActivity(), R.string.content_not_shareable, Toast.LENGTH_LONG).show();
                    } else {
                        if (encoded != null && ((Object) encoded) instanceof String) {
                            textPressed(encoded);
                        }
                    }
                } else if (mimeType != null && mimeType.startsWith("image/")) {
                    // An image share is passed to the delegate as a photo pick flagged
                    // closeIfRejected. With no delegate set, nothing happens.
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("photoUri", uri);
                    dataIntent.putExtra("closeIfRejected", true);

                    if (delegate != null) {
                        delegate.timelineDidSelectPhoto(dataIntent, PICTURE);
                    }

                } else {
                    Toast.makeText_3(getSupportActivity(), R.string.content_not_shareable, Toast.LENGTH_LONG).show();
                }
                // The handled share extras are removed from the arguments so a later onCreateView
                // on the same fragment does not send the content again.
                getArguments().remove(Intent.EXTRA_STREAM);
                getArguments().remove(Intent.EXTRA_TEXT);
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                Object value = extras.get(Intent.EXTRA_TEXT);
                if (value != null && ((Object) value) instanceof String) {
                    value = (String) value;
                    textPressed((String) value);
                }
                getArguments().remove(Intent.EXTRA_TEXT);
            } 
        }
        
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
        if (user.other != null) {
            MediaHelper.refreshProfilePhoto(getSupportActivity(), user.other, false, true);
        }

        MediaHelper.refreshWalletPhoto(getSupportActivity(), user, false);

        // set fragment view
        fragmentView = view;

        // Orientation is restored only when a value other than the -2 sentinel has been saved.
        if (previousSensorSetting != -2) {
            // reset orientation
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }

        return view;
    }

    public static final String TIMELINE_TABLET_MODE = "tabletMode";
    public static final String TIMELINE_URI = "uri";

}
