package com.mivefen.juliet.fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.JulietTimelineDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.ImageSelectActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timeline screen that acts as the delegate for the emoji and sticker keyboards, audio recorder,
 * wallet, action sheet and the three tutorial fragments, and routes their callbacks to local UI
 * state.
 */
public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
        AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate, ActionSheetFragment.ActionSheetFragmentDelegate, 
        TutorialSelfieFragment.TutorialSelfieFragmentDelegate, TutorialStickerFragment.TutorialStickerFragmentDelegate,
        TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {

    private Database database;
    private Romeo romeo;
    private User user;

    private TutorialFragment tutorialFragment;
    private AudioRecordFragment audioRecordFragment;
    private View fragmentView;	
    private ListView timelineList;
    private TimelineAdapter timelineAdapter;
    private JulietTimelineDelegate delegate;
    private HorizontalScrollView actionMenu;

    /**
     * Latest progress bundle per item ID. An entry is replaced by each newer bundle and removed
     * once a bundle reports total == -1.
     */
    private HashMap<String, Bundle> progressBundles;

    // UI state.
    boolean _isactionMenuShowing = false;
    boolean _isStickerKeyboardShowing = false;
    boolean _isWalletShowing = false;
    boolean _isTutorialShowing = false;

    // For tutorial.
    private int previousSensorSetting;

    public static interface OnUrlClickListener {
        public void onUrlClick(String url);
    }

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
                        // Runs off the UI thread because deleting may need a network round trip.
                        GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
                            @Override
                            public void run() {
                                Romeo romeo = Romeo.getInstance(getSupportActivity());
                                Database database = Database.getInstance(getSupportActivity());
                                boolean deleted = false;

                                // State 3 is what audioRecordFragmentDidSelectAudio gives a
                                // freshly recorded item before upload. Such items, and ones that
                                // failed to send, exist only in the local database, so no server
                                // call is made.
                                if (item.isSendError || item.state == 3) {
                                    // Delete unsent message locally only.
                                    try {
                                        database.deleteTimelineItem(item.itemId);
                                        deleted = true;						
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The local row is removed using the "text" field of the
                                    // returned delete event, not item.itemId. Local files and the
                                    // timeline refresh still follow whenever the call succeeded,
                                    // even if the response held a different number of events.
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
        // Posted with a 50 ms delay on the UI thread. An unknown tutorial name returns before
        // orientation or keyboard state is touched.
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

                // The current orientation is saved here and restored when the tutorial ends,
                // unless it is -2.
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
                        // Stored under "tut": "t" holds the tutorial name and "s" marks it as
                        // showing.
                        newTutorialSettings.put("t", currentTutorial); /* Current tutorial */
                        newTutorialSettings.put("s", "s");			  /* We're showing it. */
                        user.putSettings("tut", newTutorialSettings);

                        // Verify sticker package.
                        boolean stickerDownloaded = false;
                        // Only the first unlock item is checked. A pack with status 2 counts as
                        // fully downloaded.
                        if (user.unlockItems.size() > 0) {
                            UnlockItem item = user.unlockItems.get(0);
                            StickerPack pack = StoreManager.getInstance(getSupportActivity()).getPackByProductId(item.productId);
                            if (pack != null && pack.status == 2) {
                                // We have a complete pack.
                                stickerDownloaded = true;
                            }			
                        }
                        // This runs for every tutorial type. If the pack is still incomplete 5
                        // seconds later, an error toast is shown and the tutorial is hidden.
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
                                        Toast.makeText_3(getSupportActivity(), R.string.tutorial_sticker_error, Toast.LENGTH_LONG).show();
                                        hideTutorial();
                                    }				
                                }
                            }, 5000L);
                        }			
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set for any known tutorial name, including when the transaction or settings
                // update above threw.
                _isTutorialShowing = true;
            }
        }, 50L);
    }
    /**
     * Does nothing unless a tutorial is showing. The fragment's own cancel callbacks below clear
     * the same state without calling tutorialHide.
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
        showActionMenu();
        // After the showcase, the menu is left scrolled back to its first button.
        actionMenu.smoothScrollTo(0, 0);
        tutorialFragment = null;
        _isTutorialShowing = false;
        if (previousSensorSetting != -2) {
            getSupportActivity().setRequestedOrientation(previousSensorSetting);
        }
    }

    /**
     * Items 0 to 4 scroll the action menu to the start and return 0. Higher items scroll toward
     * item * 54 dp and return the scroll X actually reachable, which may be less than requested.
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
            // Converts dp to pixels. Item 6 at density 2.0 gives 6 * 54 * 2 = 648 px.
            int offset = (int)(item * (54) * getSupportActivity().getResources().getDisplayMetrics().density);
            // Measure the clamped scroll position, then restore and animate to it.
            actionMenu.scrollTo(offset, 0);
            // scrollTo clamps to the menu's scroll range, so this is the position the animation
            // will end on.
            x = actionMenu.getScrollX();
            // Jumping back to the old position first makes the smooth scroll start from where the
            // user last saw the menu.
            actionMenu.scrollTo(oldOffset, 0);
            actionMenu.smoothScrollTo(offset, 0);				
        } else {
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
        // A new recorder fragment is created on every call. Its container is made visible before
        // the fragment is added.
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
        audioRecordFragment = null;
    }
    @Override 	 
    public void audioRecordFragmentDidSelectAudio(String extra, int length) {
        audioRecordFragment = null;
        Trace.d("TimelineFragment", "Audio file detected. " + extra + ", " + length);

        // A null path means no recording, so nothing is added or sent.
        if (extra != null) {
            // Compute new message ID.
            String lastItemID = database.getTimelineLastItemId();
            // The new ID is derived from the newest ID stored in the database.
            final String newItemID = JulietUtilities.getGeneratedItemID(lastItemID);

            File folder = getSupportActivity().getFilesDir();
            String newFilePath = folder.getAbsolutePath() + File.separator + newItemID;

            // Copy file.
            if (extra != null && !extra.equalsIgnoreCase(newFilePath)) {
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

            final TimelineItem item = new TimelineItem();
            item.itemId = newItemID;
            item.eventType = "media";
            item.mediaType = "audio";
            item.mediaLength = length;
            item.from = user.userID;
            item.file = newFilePath;
            item.timestamp = System.currentTimeMillis();
            // State 3 marks the item as local and unsent. The delete dialog relies on this to skip
            // the server call.
            item.state = 3;
            // The item is shown immediately, before it is saved or uploaded.
            timelineAdapter.addItem(item);
            timelineAdapter.notifyDataSetChanged();
            if (timelineList != null) {
                scrollToBottom();
            }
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
     * True when either the system keyboard or the sticker keyboard is open.
     */
    private boolean isKeyboardShowing() {
        if (BaseActivity.isOnScreenKeyboardOpen || _isStickerKeyboardShowing) {
            return true;
        }
        return false;
    }

    // Utility for updating progress on timeline.
    public void updateProgressBundles(Bundle bundle) {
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
                int firstPosition = timelineList.getFirstVisiblePosition();
                int lastPosition = timelineList.getLastVisiblePosition();
                // Only when the visible range is known.
                if (firstPosition != -1 && lastPosition != -1 && lastPosition > firstPosition) {
                    for (int i=firstPosition; i<=lastPosition; i++) {
                        TimelineItem item = (TimelineItem)timelineAdapter.getItem(i);
                        if (item != null && itemID.equalsIgnoreCase(item.itemId)) {
                            // Child views are indexed from the first visible position. With first
                            // position 10, item 12 is child 2.
                            View row = timelineList.getChildAt(i - firstPosition);
                            if (row != null) {
                                // Passing the existing row as the convert view makes the adapter
                                // redraw it in place with the stored progress.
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
        // Only responds while the wallet is open and the side menu is closed.
        if (!((TimelineActivity)getSupportActivity()).isSideMenuShowing && _isWalletShowing) {
            // Create array.
            final CharSequence[] items = { getSupportActivity().getResources().getString(R.string.moments),
                    getSupportActivity().getResources().getString(R.string.camera_camera) };
            // Create dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
            builder.setTitle(R.string.wallet_photo);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Cases must match the order of the items array: 0 is moments and opens
                    // ImageSelectActivity, 1 is camera and opens CameraActivity. Both use request
                    // code 11.
                    switch (item) {
                        case 1: {
                            if (delegate != null) {
                                delegate.timelineDidSelectWallet(new Intent(getSupportActivity(), CameraActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), 11);
                            }
                        } break;
                        case 0:	{
                            if (delegate != null) {
                                delegate.timelineDidSelectWallet(new Intent(getSupportActivity(), ImageSelectActivity.class).putExtra("pictureShowSecret", false).putExtra("openFrontCamera", true), 11);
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
        URLSpan[] spans = string.getSpans(0, string.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            int start = string.getSpanStart(span);
            int end = string.getSpanEnd(span);
            int flags = string.getSpanFlags(span);
            // Start, end and flags are read first because a removed span no longer reports its
            // position.
            string.removeSpan(span);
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

}
