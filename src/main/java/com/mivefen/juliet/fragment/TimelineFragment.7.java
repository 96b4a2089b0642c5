package com.mivefen.juliet.fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.media.VideoUploadIntentService;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.ContentFrameLayout;
import com.mivefen.juliet.view.SecretView;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineFragment extends BaseFragment
        implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
        AudioRecordFragment.AudioRecordFragmentDelegate,
        WalletView.Delegate,
        ActionSheetFragment.ActionSheetFragmentDelegate,
        TutorialSelfieFragment.TutorialSelfieFragmentDelegate,
        TutorialStickerFragment.TutorialStickerFragmentDelegate,
        TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {

    class GestureListener implements GestureDetector.OnGestureListener
    {
        /**
         * Pixels already passed to walletScroller in this gesture, reset on every down event.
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
            totalOffset = 0;
            isScrolling = false;
            scrollingDecided = false;
            int[] locationWindow = new int[2];
            wallet.getLocationInWindow(locationWindow);
            int startY = (int)e.getRawY() - locationWindow[1];
            // Claims the gesture only when it starts in the wallet's drag strip: below the
            // wallet's top and above the bottom bar's top plus walletMinOffset while the wallet is
            // open, or within walletMinOffset pixels of the wallet's top while it is closed.
            // Returning false here makes the detector ignore the rest of the gesture.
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

            if(!scrollingDecided){
                int[] locationWindow = new int[2];
                fragmentView.getLocationInWindow(locationWindow);

                // Set when the touch has not moved yet, so no decision is made
                boolean event = false;
                    if(!event && !scrollingDecided && e1.getRawX() == e2.getRawX() && e1.getRawY() == e2.getRawY())
                        event = true;
                    // With the wallet open, any vertical step over 5 px starts a wallet drag,
                    // wherever the touch began.
                    if(!event && !scrollingDecided && _isWalletShowing && Math.abs(distanceY) > 5){
                        scrollingDecided = true;
                        isScrolling = true;

                        if(isKeyboardShowing())
                            hideKeyboard();
                    }

                    if(!event && !scrollingDecided){
                        int startY = (int)e1.getRawY() - locationWindow[1];

                        // With the wallet closed, a drag counts only if it starts within the
                        // action bar and is clearly vertical. distanceX and distanceY are the
                        // steps since the last onScroll call, so a 13 px vertical step with a 10
                        // px sideways step passes (13 > 12).
                        if(startY <= actionBarHeight+mainContent.getTop() && Math.abs(distanceY) > Math.abs(distanceX)*1.2){
                            isScrolling = true;

                            if(isKeyboardShowing())
                                hideKeyboard();
                        }

                        // The choice is made once per gesture. A first move that is mostly
                        // sideways, or that starts below the action bar, rules out wallet
                        // scrolling until the next down event.
                        scrollingDecided = true;
                    }


                if(scrollingDecided && isScrolling){
                    wallet.setDrawingCacheEnabled(true);
                    mainContent.setDrawingCacheEnabled(true);
                }
            }

            if(isScrolling){
                // finalY is the total drag since the down event, but scrollY takes a step, so only
                // the part not yet applied is passed on. Dragging 30 px and then 50 px gives
                // scrollY(30) and then scrollY(20).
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
            boolean ret = true;

            int[] locationWindow = new int[2];
            fragmentView.getLocationInWindow(locationWindow);
            int startY = (int)e.getRawY() - locationWindow[1];

            // A tap between the wallet content and the drag strip first closes the action menu if
            // it is open, and only otherwise closes the wallet. Any other tap returns false so it
            // passes through.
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
         * Not part of OnGestureListener, so the owner must call it on the up event. The wallet
         * snaps open if the drag ended past half of walletHeight and closes otherwise. The swipe
         * event is logged only when the state actually changes. The return value tells the caller
         * whether this gesture was a wallet drag.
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
            // scrollingDecided is left as it is here. onDown resets it for the next gesture.
            isScrolling = false;
            return wasScrolling;
        }
    }

    public interface OnUrlClickListener{
        public void onUrlClick(String url);
    }

    private WalletScroller walletScroller;
    private View fragmentView;

    private LocalBroadcastManager localBroadcastManager;

    /* UI Element references */
    private ContentFrameLayout mainContent;
    private WalletView wallet;
    private SecretView secretView;
    private RelativeLayout bottomBar;
    private TextView badge;
    private StickerKeyboardView stickerKeyboardView;
    private TimelineAdapter timelineAdapter;

    private int walletHeight;
    private int actionBarHeight;
    private int walletMinOffset;
    private User user;
    private Database database;
    private Romeo romeo;

    // Main keyboard stuff
    boolean _isactionMenuShowing = false;
    boolean _isStickerKeyboardShowing = false;
    boolean _isWalletShowing = false;
    boolean _isTutorialShowing = false;

    /** Used for the Secret View timer */
    private Handler secretHandler;
    private HashMap<String,Long> secretViewTimerMap;

    /**
     * Sends one outgoing item. The local item is stored first so it shows at once. On success its
     * row is replaced by the server's item, and on failure the row is flagged with a send error.
     */
    class MessageSenderRunnable extends GrandCentralDispatch.Dispatchable {
        private TimelineItem item;
        private Bundle bundle;
        public MessageSenderRunnable(TimelineItem item, Bundle bundle){
            this.item = item;
            this.bundle = bundle;
        }

        public void run(){
            boolean shouldUpdate = true;

            try {
                database.insertTimelineItem(item);

                String eventType = item.eventType;
                JulietResponse response;

                if("text".equalsIgnoreCase(eventType)){
                    response = romeo.sendMessage(item.text);
                    JSONObject data;
                    TimelineItem newItem;

                    if(response.didSucceed()){
                        data = (JSONObject)response.getData();
                        newItem = new TimelineItem(data);
                        // The server item has its own id, so the local row is deleted rather than
                        // updated. Otherwise both copies would stay in the timeline.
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
                        // State 3 sends no expiry option and state 4 sends -1. Any other state
                        // sends the remaining time in seconds, so 10000 ms becomes 10.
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

                            // The picture is moved to files dir under the server's item id, so the
                            // file name matches the row that replaces the local one.
                            File folder = getSupportActivity().getFilesDir();
                            String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId;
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
                        // Video is handed to VideoUploadIntentService with only the item id. No
                        // row is replaced or flagged here.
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

                            // Audio is copied and the original deleted instead of renamed. If the
                            // copy fails, the original stays where it is, but the row is still
                            // replaced.
                            String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId;
                            File oldFile = new File(location);
                            try {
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
                        oldFile.renameTo(newFile);

                        database.deleteTimelineItem(item.itemId);
                        database.insertTimelineItem(newItem);
                    }
                    else{
                        database.updateSendError(true, item.itemId);
                    }
                }
                else{
                    // Unknown event types are not sent and send no update broadcast.
                    shouldUpdate = false;
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // Also reached after a caught exception. HAS_NEW_MESSAGES true makes the receiver
            // reload the timeline instead of only redrawing it.
            if(shouldUpdate)
                localBroadcastManager.sendBroadcast(new Intent("com.mivefen.juliet.action.TIMELINE_UPDATED")
                        .putExtra("com.mivefen.juliet.extra.HAS_NEW_MESSAGES", true));
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if("com.mivefen.juliet.action.TIMELINE_UPDATED".equalsIgnoreCase(action)){
                // Stays false when the intent carries no extras.
                boolean hasNewMessages = false;
                if(bundle != null){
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
                // Vector locks on itself, so holding its lock keeps other threads from changing it
                // during the loop. The ids go into a set so each pack is checked in constant time.
                Vector<UnlockItem> unlockItems = user.unlockItems;

                HashSet<String> productIDs = new HashSet<String>(unlockItems.size());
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
                        // Only packs with status 0 start a download, so a pack is not downloaded
                        // again on every shared data update.
                        if(pack.status == 0) {
                            Trace.v(null, "Sticker pack " + pack.name + " unlocked. Downloading...");
                            StoreManager.getInstance(context).downloadStickerPack(getSupportActivity(), pack.id);
                        }
                    }
                }
                if(stickerKeyboardView != null){
                    stickerKeyboardView.updateStickerMenu(_isTutorialShowing);
                }
                // The badge is only refreshed while the sticker keyboard is hidden.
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
                int sqAction = bundle.getInt("action");
                switch(sqAction){
                    // Only action 1 triggers a redraw. Other values are ignored.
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
                // Every other action is told apart by the numeric "action" extra, so an intent
                // without extras is dropped.
                if(bundle == null)
                    return;
                switch(bundle.getInt("action")){
                    // Redraws only the item named by itemID, and skips it when the id is missing.
                    case 2001:
                    {
                        String itemID = bundle.getString("itemID");
                        if(itemID != null)
                            timelineAdapter.notifyItemChanged(itemID);
                    }
                    break;
                    case 6001:
                        updateProgressBundles(bundle);
                        break;
                    case 6002:
                        updateProgressBundles(bundle);
                        break;
                    case 8001:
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
     * Counts a secret item down, ticking about every 200 ms. The map must already hold a timestamp
     * for this item before the first run, because a missing entry fails when unboxed.
     */
    class SecretRunnable implements Runnable {
        private TimelineItem item;
        public SecretRunnable(TimelineItem item){
            this.item = item;
        }

        @Override
        public void run() {

            long secretLastTimestamp = secretViewTimerMap.get(item.itemId);

            // Real elapsed time is subtracted instead of a fixed 200, so late ticks do not stretch
            // the timer. With 1500 ms left and 230 ms passed, 1270 remains and the timer shows
            // ceil(1.27) = 2.
            int timePassed = (int)(System.currentTimeMillis() - secretLastTimestamp);

            // Clamped so the stored value never goes below zero, which makes the zero check below
            // reliable.
            int newExpiration = Math.max(item.secretExpiration - timePassed, 0);

            item.secretExpiration = newExpiration;
            // Stored on every tick so the remaining time survives leaving the screen.
            database.updateSecretExpiration(item.secretExpiration, item.itemId);

            secretView.updateTimerText(item.itemId, "" + (int)Math.ceil(item.secretExpiration/1000.0));
            // The next tick measures only the time since this one.
            secretViewTimerMap.put(item.itemId, System.currentTimeMillis());

            // Once the count reaches zero, the runnable stops posting itself and the view is
            // hidden.
            if(item.secretExpiration != 0){
                secretHandler.postDelayed(this, 200);
            }
            else{
                hideSecretView(item);
            }
        }
    }

    private class TimelineAdapter extends BaseAdapter {
        private int totalItems;
    }
}
