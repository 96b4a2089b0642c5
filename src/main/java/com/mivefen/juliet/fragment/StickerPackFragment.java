/*
 * Shows one sticker pack's store page, looked up by the "packId" argument, and drives its unlock
 * flow. onCreateView fills in the logo (downloaded to a file, then decoded by Picasso), the
 * preview, a price label, and a Facebook manager for packs unlocked by a like.
 * updateStickerPackStatus reads the user's unlock items, pending in-app purchases and pack.status
 * to set the button's look and click action: download, free claim, Facebook like, or paid
 * purchase. Between onResume and onPause the fragment is the StoreManager delegate and listens for
 * local broadcasts. Both paths call updateStickerPackStatus again, so the button follows later
 * changes.
 */
package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordatia.NordaTia;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.InAppPurchaseItem;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.FacebookFriend;
import com.mivefen.juliet.external.FacebookManager;
import com.mivefen.juliet.inapp.InAppBilling;
import com.mivefen.juliet.inapp.InAppItemDetails;
import com.mivefen.juliet.view.StickerPackUnlockedDialog;

import java.util.ArrayList;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class StickerPackFragment extends BaseFragment implements StoreManager.Delegate {

    private StickerPack pack;
    /**
     * Set only in onCreateView when pack.cost is exactly 0; it picks the download label and the
     * purchaseFreeItem click path.
     */
    private boolean isFree = false;
    /**
     * Every use of facebookManager is guarded by this flag, and the manager is created under the
     * same condition, so it is non-null whenever the flag is true.
     */
    private boolean isUnlockedViaFacebook = false;

    private ImageView packLogo;
    private TextView packName;
    private TextView packPrice;
    private TextView packDescription;
    private Button packButton;
    private ProgressBar packLogoProgress;
    private ProgressBar packStatusProgress;
    private ProgressBar packPreviewProgress;
    private ImageView packPreview;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A single instance is kept so the receiver unregistered in onPause is the same one registered
     * in onResume.
     */
    private JulietBroadcastReceiver broadcastReceiver = new JulietBroadcastReceiver();
    private FacebookManager facebookManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sticker_pack, container,
                false);

        int packID = this.getArguments().getInt("packId");
        pack = StoreManager.getInstance(getSupportActivity()).getPackById(packID);

        // An unknown id finishes the activity but still returns the view with no widgets bound;
        // updateStickerPackStatus then returns early because pack is null.
        if (pack == null) {
            getSupportActivity().finish();
        } else {
            packLogoProgress = (ProgressBar) rootView.findViewById(R.id.packLogoProgress);
            packLogo = (ImageView) rootView.findViewById(R.id.packLogo);
            packName = (TextView) rootView.findViewById(R.id.packName);
            packPrice = (TextView) rootView.findViewById(R.id.packPrice);
            packDescription = (TextView) rootView
                    .findViewById(R.id.packDescription);
            packButton = (Button) rootView.findViewById(R.id.packButton);
            packStatusProgress = (ProgressBar) rootView
                    .findViewById(R.id.packStatusProgress);
            packPreviewProgress = (ProgressBar) rootView
                    .findViewById(R.id.packPreviewProgress);
            packPreview = (ImageView) rootView.findViewById(R.id.packPreview);

            String fileUri = MediaHelper.getFileUriForStickerPack(
                    getSupportActivity(), pack.id);
            // The logo is first saved to a file path built as the pack's file URI plus
            // "store_image", and Picasso then loads the URI the download reports. The logo spinner
            // is hidden whether decoding succeeds or fails.
            MediaHelper.downloadToFile(getSupportActivity(), fileUri
                    + "store_image", pack.storeImageURL, false,
                    new MediaHelper.DownloadListener() {
                        @Override
                        public void onSuccess(String uri, int what) {

                            Picasso picasso = Picasso
                                    .with(getSupportActivity());
                            picasso.load(uri).into(new Target() {
                                @Override
                                public void onPrepareLoad(Drawable arg0) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap arg0,
                                                           Picasso.LoadedFrom arg1) {
                                    packLogoProgress
                                            .setVisibility(View.GONE);
                                    packLogo.setImageBitmap(arg0);
                                    packLogo.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onBitmapFailed(Drawable arg0) {
                                    packLogoProgress
                                            .setVisibility(View.GONE);
                                }
                            });
                        }
                    });

            InAppItemDetails details = InAppBilling.getInstance(getSupportActivity())
                    .getItemDetails(pack.productId);

            String packNameVal = pack.name;
            String packPriceVal = details != null ? details.getPrice() : null;
            String packDescriptionVal = pack.getDescription(getSupportActivity());

            packName.setText(packNameVal);

            // Calling equalsIgnoreCase on the literal means a null unlockType simply gives false.
            isUnlockedViaFacebook = "share.facebook".equalsIgnoreCase(pack.unlockType);

            // Every branch overwrites packPriceVal, so the billing price only decides which branch
            // runs. For example, cost 0.0 gives the free label and sets isFree, while cost 2.5
            // with no billing details gives "2.5".
            if (isUnlockedViaFacebook) {

                packPriceVal = getSupportActivity().getResources().getString(R.string.sticker_pack_facebook_like);

            } else if (packPriceVal == null || pack.cost == 0.0f) {

                // Free pack
                if (pack.cost == 0.00f) {
                    packPriceVal = getSupportActivity().getResources().getString(R.string.sticker_pack_free);
                    isFree = true;
                } else {
                    packPriceVal = pack.cost + "";
                }

            } else {
                packPriceVal = pack.cost + "";
            }

            packPrice.setText(packPriceVal);
            packDescription.setText(packDescriptionVal);

            Picasso picasso = Picasso.with(getSupportActivity());
            // storePreviewTarget is held in a field, so this target outlives the method call.
            picasso.load(pack.storePreviewURL).into(storePreviewTarget);

            getSupportActivity().setTitle(this.pack.name);

            if (isUnlockedViaFacebook) {
                facebookManager = new FacebookManager(getSupportActivity(), new FacebookManager.FacebookCallback() {
                    public void facebookLikeCompleted(String facebookPageObjectID, boolean liked) {

                        Trace.d(null, "Page " + facebookPageObjectID + (liked ? " liked!" : " NOT liked!"));

                        // Only a confirmed like unlocks the pack, through purchaseSpecialItem; an
                        // unliked page changes nothing.
                        if (liked) {
                            InAppBilling.getInstance(getSupportActivity()).purchaseSpecialItem(pack);
                        }

                    }

                    public void facebookShareComplete() {
                        Trace.d(null, "Facebook share complete");
                    }

                    public void facebookShareFailed() {
                        Trace.d(null, "Facebook share failed");
                        Toast.makeText(getSupportActivity(), R.string.sticker_pack_facebook_share_failed, Toast.LENGTH_SHORT).show();
                    }

                    public void facebookFriendsList(ArrayList<FacebookFriend> friends) {
                        Trace.d(null, "Facebook friends list " + friends.size());
                    }

                    public void facebookFriendsListError() {

                    }
                });
            }

            // If shared data has never synced, this returns early and leaves the status spinner
            // showing until a broadcast or status change calls it again.
            updateStickerPackStatus();

        }

        return rootView;
    }

    /**
     * The preview spinner is hidden on both success and failure; the image view is only made
     * visible when a bitmap arrives.
     */
    private Target storePreviewTarget = new Target() {

        @Override
        public void onPrepareLoad(Drawable arg0) {
        }

        @Override
        public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
            packPreviewProgress.setVisibility(View.GONE);
            packPreview.setImageBitmap(arg0);
            packPreview.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBitmapFailed(Drawable arg0) {
            packPreviewProgress.setVisibility(View.GONE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Register in-app item purchase listeners.
        StoreManager.getInstance(getSupportActivity()).setDelegate(this);

        // Register for Sticker Updates
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
        filter.addAction("com.mivefen.juliet.action.USER_DATA_UPDATED");
        filter.addAction("com.mivefen.juliet.sticker_updates");

        // The manager is fetched lazily here and in onPause, so either method works even if it
        // runs first.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager
                    .getInstance(getSupportActivity());
        }
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        // Resume Facebook manager for like / share.
        if (isUnlockedViaFacebook) {
            facebookManager.onResume();
        }

        if (pack != null) {
            // Marks the badge key "sticker_pack_<id>" as seen on every resume, for example
            // "sticker_pack_12" for pack id 12.
            BadgeManager.getInstance(getSupportActivity()).setItemSeen(4, "sticker_pack_" + pack.id, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        StoreManager.getInstance(getSupportActivity()).setDelegate(null);

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager
                    .getInstance(getSupportActivity());
        }

        localBroadcastManager.unregisterReceiver(broadcastReceiver);

        // Pause Facebook manager for like / share.
        if (isUnlockedViaFacebook) {
            facebookManager.onPause();
        }

    }

    /**
     * BroadcastReceiver for shared data and sticker updates.
     */
    private class JulietBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Actions are matched case-insensitively. Either data-updated action only refreshes
            // the button state.
            if ("com.mivefen.juliet.action.SHARED_DATA_UPDATED"
                    .equalsIgnoreCase(intent.getAction())
                    || "com.mivefen.juliet.action.USER_DATA_UPDATED".equalsIgnoreCase(intent
                    .getAction())) {

                updateStickerPackStatus();

            } else if ("com.mivefen.juliet.sticker_updates".equalsIgnoreCase(intent
                    .getAction())) {

                Bundle extras = intent.getExtras();
                // Bundle.getInt returns 0 for a missing key, which matches neither case, so the
                // broadcast is then ignored.
                int action = extras.getInt("action");

                switch (action) {
                    case 8001: {

                        updateStickerPackStatus();

                        break;

                    }
                    // Shows the unlocked dialog with the pack's name and unlockAlertURL, then
                    // refreshes the button.
                    case 8002: {

                        FragmentManager fragmentManager = getSupportActivity().getSupportFragmentManager();
                        StickerPackUnlockedDialog dialog = new StickerPackUnlockedDialog();
                        Bundle args = new Bundle();
                        args.putString("name", StickerPackFragment.this.pack.name);
                        args.putString("url", StickerPackFragment.this.pack.unlockAlertURL);
                        dialog.setArguments(args);
                        dialog.show(fragmentManager);

                        updateStickerPackStatus();

                        break;

                    }
                }
            }
        }
    }

    /**
     * Returns without changes if the pack is missing, the view was never built (packButton is
     * null), or shared data has not synced at least once.
     */
    public void updateStickerPackStatus() {

        boolean hasSyncedSharedData = Romeo.getInstance(getSupportActivity())
                .hasSyncedDataAtLeastOnce("sharedData");

        if (pack == null || packButton == null || !hasSyncedSharedData) {
            return;
        }

        // Check if the item has been unlocked.
        boolean isUnlocked = false;

        // Check if the item is currently being unlocked.
        boolean isUnlocking = false;

        String packProductID = pack.productId;

        User user = User.getInstance(getSupportActivity());

        Vector<UnlockItem> user_unlock_items = user.unlockItems;
        // Locking the Vector's own monitor blocks its synchronized methods in other threads for
        // the whole scan, so the iteration sees a consistent list.
        synchronized (user_unlock_items) {
            for (UnlockItem unlockedItem : user_unlock_items) {
                if (unlockedItem.productId != null && unlockedItem.productId.equals(packProductID)) {
                    isUnlocked = true;
                    break;
                }
            }
        }

        Vector<InAppPurchaseItem> user_in_app_purchase_items = user.inAppPurchaseItems;
        synchronized (user_in_app_purchase_items) {
            for (InAppPurchaseItem inAppPurchaseItem : user_in_app_purchase_items) {
                if (inAppPurchaseItem.productId.equals(packProductID)) {
                    isUnlocking = true;
                    break;
                }
            }
        }

        // Finds the first unlock item matching the pack, case-insensitively, and labels who
        // unlocked it. A referenceUUID starting with "internal" gives the gifted label, a creator
        // equal to this user's UUID gives the user's name, and otherwise the partner's name is
        // used if a partner exists. The break means later matches are never examined.
        for (int i = 0; i < user_unlock_items.size(); i++) {

            UnlockItem unlockItem = user_unlock_items.get(i);

            if (!pack.productId
                    .equalsIgnoreCase(unlockItem.productId)) {
                continue;
            }

            String unlockedBy = unlockItem.createdBy;
            String appUserCode = user.userUUID;

            if (unlockItem.referenceUUID.startsWith("internal")) {

                packPrice.setText(R.string.sticker_pack_gifted_by_couple);

            } else if (appUserCode != null && appUserCode.equalsIgnoreCase(unlockedBy)) {

                packPrice.setText(getSupportActivity().getString(R.string.sticker_pack_unlocked_by, user.name));

            } else if (user.other != null) {

                packPrice.setText(getSupportActivity().getString(R.string.sticker_pack_unlocked_by, user.other.name));

            }
            break;
        }

        // The button becomes visible but stays unclickable unless the final branch below
        // re-enables it.
        packStatusProgress.setVisibility(View.GONE);
        packButton.setVisibility(View.VISIBLE);
        packButton.setClickable(false);

        int status = pack.status;
        // By operator precedence the second test is (isUnlocking && !isUnlocked) || status == 1.
        // For example, unlocked with status 2 shows the grey unlocked label, a pending purchase
        // shows downloading, and unlocked with status 0 falls through to a clickable download
        // button.
        if (isUnlocked && status == 2) {

            packButton.setBackgroundColor(Color.GRAY);
            packButton.setText(R.string.sticker_pack_unlocked);

        } else if ((isUnlocking) && (!isUnlocked) || status == 1) {

            packButton.setBackgroundResource(R.drawable.btn_blue);
            packButton.setText(R.string.sticker_pack_downloading);

        } else {

            packButton.setBackgroundResource(R.drawable.btn_blue);
            if (isFree || isUnlocked) {

                packButton.setText(R.string.sticker_pack_download);

            } else if (isUnlockedViaFacebook) {

                packButton.setText(R.string.sticker_pack_facebook_like);

            } else {

                packButton.setText(R.string.sticker_pack_purchase);

            }

            // A final copy is captured for the click listener, while isFree and
            // isUnlockedViaFacebook are fields and are read when the click happens.
            final boolean isPackUnlocked = isUnlocked;

            packButton.setClickable(true);
            packButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Preload unlock image.
                    if (pack.unlockAlertURL != null) {

                        // Fetches the unlock alert image ahead of time into a target that discards
                        // the result; the same URL is later passed to the unlocked dialog.
                        Picasso.with(getSupportActivity()).load(pack.unlockAlertURL).into(new Target() {

                            @Override
                            public void onPrepareLoad(Drawable arg0) {}

                            @Override
                            public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {}

                            @Override
                            public void onBitmapFailed(Drawable arg0) {}

                        });

                    }

                    // Is the item unlocked?
                    if (isPackUnlocked) {

                        StoreManager.getInstance(getSupportActivity())
                                .downloadStickerPack(getSupportActivity(),
                                        pack.id);

                    } else if (isFree) {

                        InAppBilling.getInstance(getSupportActivity())
                                .purchaseFreeItem(pack);

                    } else if (isUnlockedViaFacebook) {

                        facebookManager.likePage();

                    } else {

                        // Set local delegate.
                        StoreManager.getInstance(getSupportActivity()).setDelegate(StickerPackFragment.this);
                        // The delegate is set again right before the purchase starts, so status
                        // callbacks for this purchase come back to this fragment.
                        InAppBilling.getInstance(getSupportActivity())
                                .purchaseItem(pack);

                    }

                }
            });

        }
    }

    @Override
    public void didChangeStatus(int packID, int status) {
        // The refresh is handed to GrandCentralDispatch.runOnUiThread rather than run directly,
        // because updateStickerPackStatus changes views. packID and status are ignored, and the
        // whole state is re-read from the user and the pack.
        GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                updateStickerPackStatus();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results go to NordaTia first, and only unhandled ones reach super. The
        // Facebook manager still receives every result.
        if (!NordaTia.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (isUnlockedViaFacebook) {
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }

        Trace.d("Sticker", "The result is " + resultCode + ", " + requestCode);
    }
}
