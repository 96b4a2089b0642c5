/*
 * Shows the sticker store as a list of packs under a rotating marketing banner, and keeps each
 * row's price, unlock label and status icon in step with the user's unlocks and purchases.
 * onCreateView builds the views and adapters, and onResume loads unlock ids from User, refreshes
 * StoreManager when its version is -1, registers for local broadcasts and starts the banner layout
 * and rotation tasks. Broadcasts, StoreManager status callbacks and finished image downloads all
 * end in notifyDataSetChanged, which re-renders rows through getView from the shared id sets and
 * the areUnlockedItemsReady flag. Touches on fakeView go through StoreGestureDetector and
 * GestureListener, which move the list wrapper through StoreScroller and scroll the list itself.
 * onPause undoes what onResume set up, so the two must stay paired.
 */
package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.CustomScroller;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.StoreActivity;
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
import com.mivefen.juliet.inapp.InAppBilling;
import com.mivefen.juliet.inapp.InAppItemDetails;
import com.mivefen.juliet.view.CirclePageIndicator;
import com.mivefen.juliet.view.ContentRelativeLayout;
import com.mivefen.juliet.view.ShareIntroDialog;

import java.util.HashSet;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/*
 * *************************************************************************************************
 * ################ STORE FRAGMENT ###################
 * - main store page logic
 * - for every pack, downloads the pack store image
 * - sets the state of the pack according to user purchases and unlocks
 * *************************************************************************************************
 */
public class StoreFragment extends BaseFragment implements StoreManager.Delegate {

	/**
	 * Callbacks for the hosting screen; storeDidSelectStickerPack receives the pack id kept in the
	 * tapped row's Holder, not the list position.
	 */
	public interface StoreDelegate {
		void storeDidSelectStickerPack(int pack);
		void storeDidSelectInviteFriends(int action);
	}
	private static final String TAG = "Store";
	/**
	 * Tag that groups every delayed banner task, so onPause can cancel all pending layout and
	 * rotation steps with one call.
	 */
	private static final String BANNER_TASKS = "storeBannerTasks";
	/**
	 * One receiver instance for the fragment's life, so the object onPause unregisters is the same
	 * one onResume registered.
	 */
	private LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();
	private StoreDelegate delegate;
	private LocalBroadcastManager localBroadcastManager;

	private StoreGestureDetector gestureDetector;
	private View fakeView;
	private StoreScroller storeScroller;
	private ListView stickerPacksList;
	private ContentRelativeLayout stickerPacksListLayout;
	private StickerListAdapter stickerAdapter;
	/**
	 * unlockedItems is replaced by the User's list on resume and on data broadcasts; getView scans
	 * it to label who unlocked a pack.
	 */
	private Vector<UnlockItem> unlockedItems = new Vector<UnlockItem>();
	/**
	 * Product ids taken from unlockedItems, used by getView for quick contains checks when picking
	 * the status icon.
	 */
	private HashSet<String> unlockedItemIds = new HashSet<String>();
	/**
	 * Product ids from the User's in-app purchase items; getView treats a pack found here but not
	 * in unlockedItemIds as still unlocking.
	 */
	private HashSet<String> inAppPurchaseItemIds = new HashSet<String>();
	/**
	 * Until true, getView leaves the status views as inflated, picks no status icon and starts no
	 * pack downloads.
	 */
	private boolean areUnlockedItemsReady;
	private View titleView;
	private RelativeLayout mainView;
	
	private ViewPager marketingPager;
	private ViewGroup layoutConnectionError;
	private RelativeLayout marketingLayout;
	private MarketingPagerAdapter marketingPagerAdapter;
	private CirclePageIndicator marketingPagerIndicator;
	/**
	 * Index of the banner page shown next; advanced by the rotation chain and set by page changes,
	 * including manual swipes.
	 */
	private int _currentBannerPage = 0;
	/**
	 * Once true, the pending rotation step stops rescheduling itself; onResume clears it.
	 */
	private boolean _bannerInterrupted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Billing is set up before any row is drawn; getView asks it for prices and falls back to
		// the manifest cost when it has no details.
		InAppBilling.getInstance(getSupportActivity()).initialize();

		View view = inflater.inflate(R.layout.store, container, false);

		mainView = (RelativeLayout) view.findViewById(R.id.mainView);
		stickerPacksList = (ListView) view.findViewById(R.id.stickerPacksList);
		stickerPacksListLayout = (ContentRelativeLayout) view.findViewById(R.id.stickerPacksListWrapper);
		fakeView = (View) view.findViewById(R.id.fakeView);
		marketingPager = (ViewPager) view.findViewById(R.id.marketingPager);
		marketingPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.marketingPagerIndicator);
		marketingPagerIndicator.setFillColor(Color.GRAY);
		marketingPagerIndicator.setStrokeColor(Color.LTGRAY);
		marketingPagerAdapter = new MarketingPagerAdapter();
		marketingPager.setAdapter(marketingPagerAdapter);
		marketingPagerIndicator.setViewPager(marketingPager);
		layoutConnectionError = (ViewGroup) view.findViewById(R.id.layoutConnectionError);

		// Any touch on the banner stops auto-rotation until the next onResume; returning false
		// leaves the pager free to handle the swipe itself.
		marketingPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_bannerInterrupted = true;
				return false;
			}
		});
		// The listener sits on the indicator, which is bound to the pager, and records the
		// selected page so rotation continues from it.
		marketingPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int page) {
				_currentBannerPage = page;
			}
		});

		marketingLayout = (RelativeLayout) view.findViewById(R.id.marketingLayout);
		marketingPager = (ViewPager) view.findViewById(R.id.marketingPager);

		// store header - tapping it opens the share intro dialog
		titleView = View.inflate(getSupportActivity(), R.layout.sticker_store_header, null);

		// store scroller - custom scroller and the adapter for the packs
		storeScroller = new StoreScroller();
		stickerAdapter = new StickerListAdapter();

		// sets up the gesture detector
		gestureDetector = new StoreGestureDetector(new GestureListener());
		// Drag handling runs on fakeView; its return value tells the view whether the detector
		// consumed the event.
		fakeView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// adds the header to the list
		stickerPacksList.addHeaderView(titleView);
		// The header is the first list row, but its taps are handled here rather than by the item
		// click listener.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// displays the sharing dialog
				FragmentManager fm = getSupportActivity().getSupportFragmentManager();
				ShareIntroDialog dialog = new ShareIntroDialog();
				dialog.show(fm);
			}
		});

		// sets the list adapter after a short delay
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				// The adapter is attached 500 ms after view creation through the dispatcher, not
				// directly inside onCreateView.
				stickerPacksList.setAdapter(stickerAdapter);
			}
		}, 500);

		stickerPacksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
				// Only pack rows carry a Holder tag, so a row without one never reaches the
				// delegate; the id comes from the tag, not from pos.
				Object tag = v.getTag();
				if (tag != null && tag instanceof Holder) {
					Holder holder = (Holder) tag;
					int packId = holder.packId;
					if (delegate != null) {
						delegate.storeDidSelectStickerPack(packId);
					}
				}
			}
		});
		return view;
	}

	public void setDelegate(StoreDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared here so the rotation started later in this method keeps running.
		_bannerInterrupted = false;
		// While visible, this fragment receives didChangeStatus from the store; onPause sets the
		// delegate back to null.
		StoreManager.getInstance(getSupportActivity()).setDelegate(this);

		// gets the data from the User about their unlocked items
		unlockedItems = User.getInstance(getSupportActivity()).unlockItems;
		// The id set is rebuilt from scratch each resume, so unlocks removed from the User since
		// the last visit drop out too.
		unlockedItemIds = new HashSet<String>(unlockedItems.size());
		for (UnlockItem unlock : unlockedItems) {
			unlockedItemIds.add(unlock.productId);
		}
		// refreshes the store if it was never loaded
		StoreManager store = StoreManager.getInstance(getSupportActivity());
		// A version of -1 means the manifest was never loaded; the loading indicator set here is
		// cleared when the receiver gets the store update.
		if (store.getVersion() == -1) {
			store.refresh();
			((StoreActivity)getSupportActivity()).setLoading(true);
		}
		// Readiness starts from whether "sharedData" has synced at least once; a later data
		// broadcast sets it to true.
		areUnlockedItemsReady = Romeo.getInstance(getSupportActivity()).hasSyncedDataAtLeastOnce("sharedData");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
		filter.addAction("com.mivefen.juliet.action.USER_DATA_UPDATED");
		filter.addAction(StoreManager.ACTION_STORE_UPDATED);
		// Created lazily; onPause uses the same check, so either method can run first.
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		}
		localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
		// sets up the custom scroller and begins the banner rotation
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				// The banner layout may not be measured yet; a height of 0 reschedules this same
				// task 100 ms later under the same tag until a real height appears.
				int bannerHeightMax = marketingLayout.getHeight();
				// since the marketing layout can take a while to be measured, the banner height might still be 0
				// just simply delay this function a bit more
				if(bannerHeightMax != 0) {
					// set up the icons position dynamically based on screen size
					bannerHeightMax = 6 * bannerHeightMax / 9;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerPacksList.getLayoutParams();
					params.topMargin = bannerHeightMax;
					stickerPacksList.setLayoutParams(params);

					// set up the scroller with the max size
					storeScroller.setMaximum(bannerHeightMax);

					// Starts the self-rescheduling rotation chain only once the layout is known.
					showNextBannerPage();
				}
				else {
					GrandCentralDispatch.runOnUiThreadDelayed(this, BANNER_TASKS, 100);
				}
			}
		}, BANNER_TASKS, 100);
	}

	/**
	 * Shows the current page, then schedules the next step 4000 ms later under BANNER_TASKS; each
	 * step schedules the following one, so the chain ends only through the flag or cancellation.
	 */
	private void showNextBannerPage() {
		// An exception from the pager is printed and the next step is still scheduled.
		try {
			marketingPager.setCurrentItem(_currentBannerPage, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				// Rotation stops once the flag is set, by a touch on the pager or by
				// onPause. onResume sets it back to false.
				if(!_bannerInterrupted) {
					// Wraps around the page count: with 3 banners, page 2 becomes 3 % 3 = 0; with
					// no banners the index stays 0 instead of dividing by zero.
					_currentBannerPage = _currentBannerPage + 1;
					if(marketingPagerAdapter.getCount() != 0) {
						_currentBannerPage = _currentBannerPage % marketingPagerAdapter.getCount();
					} else {
						_currentBannerPage = 0;
					}
					showNextBannerPage();
				}
			}
		}, BANNER_TASKS, 4000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops banner rotation and its pending steps, detaches the store delegate and unregisters the receiver
		// that onResume registered, so these stay paired.
		_bannerInterrupted = true;
		// Drops the banner steps still queued, including a pending layout retry, so none runs
		// while the fragment is paused.
		GrandCentralDispatch.cancelAllUiThread(BANNER_TASKS);
		StoreManager.getInstance(getSupportActivity()).setDelegate(null);
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		}
		localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions are compared without regard to case.
			String action = intent.getAction();
			if ("com.mivefen.juliet.action.SHARED_DATA_UPDATED".equalsIgnoreCase(action) ||
					"com.mivefen.juliet.action.USER_DATA_UPDATED".equalsIgnoreCase(action)) {
				// Shared-data and user-data updates both rebuild the unlock and purchase id sets
				// from the current User.
				User user = User.getInstance(getSupportActivity());
				unlockedItems = user.unlockItems;
				unlockedItemIds = new HashSet<String>(unlockedItems.size());
				// Iteration holds the Vector's own lock, which keeps its synchronized methods in
				// other threads from running during the loop.
				synchronized (unlockedItems) {
					for (UnlockItem unlock : unlockedItems) {
						unlockedItemIds.add(unlock.productId);
					}
				}
				// The first data broadcast marks unlocks as ready even if no sync had happened by
				// onResume.
				areUnlockedItemsReady = true;
				Vector<InAppPurchaseItem> inAppPurchaseItems = user.inAppPurchaseItems;
				inAppPurchaseItemIds = new HashSet<String>(inAppPurchaseItems.size());
				synchronized (inAppPurchaseItems) {
					for (InAppPurchaseItem item : inAppPurchaseItems) {
						inAppPurchaseItemIds.add(item.productId);
					}
				}
				// The adapter can be missing if a broadcast arrives before the view was built.
				if (stickerAdapter != null) {
					stickerAdapter.notifyDataSetChanged();
				}
			}
			else if("intent.action.STORE_UPDATED".equalsIgnoreCase(action)) {
				((StoreActivity)getSupportActivity()).setLoading(false);
				// After the loading indicator from onResume is cleared, rows are rebuilt from the
				// refreshed manifest, which also decides whether the connection error layout
				// shows.
				stickerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pack and status are not used; the whole list re-renders, with the refresh posted through
	 * runOnUiThread.
	 */
	@Override
	public void didChangeStatus(int pack, int status) {
		if (stickerAdapter != null) {
			GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
				@Override
				public void run() {
					stickerAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Adds an ACTION_UP hook that GestureDetector does not offer, so the end of a drag can be
	 * detected.
	 */
	class StoreGestureDetector extends GestureDetector {

		public GestureListener gestureListener;

		public StoreGestureDetector(GestureListener gestureListener) {
			super(getSupportActivity(), gestureListener);
			this.gestureListener = gestureListener;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean maybeCaptured = false;
			// On release, the listener reports whether a scroll was under way; that result is ORed
			// with the base detector's, so the end of a drag counts as consumed.
			if (!maybeCaptured && ev.getAction() == MotionEvent.ACTION_UP) {
				maybeCaptured = onUp(ev);
			}
			return super.onTouchEvent(ev) || maybeCaptured;
		}

		public boolean onUp(MotionEvent event) {
			return gestureListener.onUp(event);
		}

	}

	/**
	 * Turns vertical drags into header collapse and list scrolling; all per-gesture fields except
	 * lastEvent are reset in onDown.
	 */
	class GestureListener implements GestureDetector.OnGestureListener {
		/**
		 * Sum of the offsets already applied in this gesture, so each onScroll applies only the
		 * new part of the total finger travel.
		 */
		private int totalOffset = 0;
		private MotionEvent lastEvent = null;
		private boolean isScrolling = false;
		private boolean scrollingDecided = false;

		/**
		 * Collapse position at touch start: the scroller's Y minus the list's scroll, so it
		 * becomes negative once the list itself has been scrolled.
		 */
		private int startY = 0;

		public GestureListener() {}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			totalOffset = 0;
			isScrolling = false;
			scrollingDecided = false;
			// For example, scroller at 180 with an unscrolled list gives 180; scroller at 0 with
			// the list scrolled 50 gives -50.
			startY = storeScroller.getCurrY() - stickerPacksList.getScrollY();
			int pos[] = new int[2];
			mainView.getLocationInWindow(pos);
			int y = (int) e.getRawY() - pos[1];
			if (y > storeScroller.getCurrY()) {
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		/**
		 * Works from raw Y distances since the gesture began, not from distanceY, so missed events
		 * do not add up into drift.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (lastEvent == null) {
				lastEvent = e1;
			}
			int pos[];
			if (!scrollingDecided) {
				pos = new int[2];
				getView().getLocationInWindow(pos);
				isScrolling = true;
				scrollingDecided = true;
			}
			// scroll header
			int scrollOffsetFull = (int) (e2.getRawY() - e1.getRawY());
			// The part of that travel not yet passed on; for example, a total of -50 with -30
			// already applied gives -20.
			int updatedOffset = scrollOffsetFull - totalOffset;
			// scrolls the view
			// scrolled down
			if (totalOffset + startY > 0 ) {
				// manages if the view goes to the top when the user is scrolling
				if (startY + scrollOffsetFull < 0) {
					storeScroller.scrollY(0 - startY - totalOffset);
				} else {
					storeScroller.scrollY(updatedOffset);
				}
				// scrolled up
			} else if (startY + scrollOffsetFull > 0) {
				storeScroller.scrollY(startY + scrollOffsetFull);
			} else {
				storeScroller.scrollY(0);
			}


			// checks for the vertical scrolling list
			if (startY + scrollOffsetFull < 0) {
				int maxScroll = stickerPacksList.getChildAt(0).getMeasuredHeight();
				Trace.d(TAG, "Max scroll is " + maxScroll);
				Trace.d(TAG, "Bottom is " + stickerPacksList.getChildAt(0).getBottom());
				int offsetToScroll = 0 - (startY + scrollOffsetFull);
				if (offsetToScroll <= maxScroll) {
					stickerPacksList.scrollBy(0, 0 - updatedOffset);
				}
			} else stickerPacksList.scrollTo(0, 0);

			// Records what this step applied, so the next onScroll works out only the new
			// difference.
			totalOffset += updatedOffset;
			return true;
		}

		/**
		 * Reports whether the finished gesture was a scroll and clears the flag;
		 * StoreGestureDetector passes this on ACTION_UP.
		 */
		public boolean onUp(MotionEvent e) {
			boolean ret = isScrolling;
			isScrolling = false;
			return ret;
		}
	}

	/**
	 * Connects CustomScroller callbacks to the list wrapper: offsets move the wrapper, and its
	 * drawing cache is on only between startScrolling and finishScrolling.
	 */
	class StoreScroller extends CustomScroller {
		public StoreScroller() {
			super(getSupportActivity());
		}

		@Override
		public void setOffset(int y) {
			if (stickerPacksListLayout != null) {
				stickerPacksListLayout.setOffsetY(y);
			}
		}

		@Override
		public void startScrolling() {
			if (stickerPacksListLayout != null) {
				stickerPacksListLayout.setDrawingCacheEnabled(true);
			}
		}

		@Override
		public void finishScrolling() {
			if (stickerPacksListLayout != null) {
				stickerPacksListLayout.setDrawingCacheEnabled(false);
			}
		}
	}

	/**
	 * Row views looked up once per inflated row, plus the pack id that the item click listener
	 * hands to the delegate.
	 */
	private static class Holder {
		private int packId;
		private ImageView packLogo;
		private ProgressBar packLogoProgress;
		private TextView packName;
		private TextView packPrice;
		private ImageView packStatus;
		private ProgressBar packStatusProgress;
	}

	private class StickerListAdapter extends BaseAdapter {
		private Resources resources = getSupportActivity().getResources();
		private StoreManager manifest = StoreManager.getInstance(getSupportActivity());
		/**
		 * Each finished store image download re-renders the whole list so Picasso can load the
		 * local file; on failure the row keeps its spinner and empty logo.
		 */
		private MediaHelper.DownloadListener downloadListener = new MediaHelper.DownloadListener() {

			@Override
			public void onSuccess(String localUri, int loadedFrom) {
				notifyDataSetChanged();
			}

			@Override
			public void onError(String localUri, Exception e) {
				// Could not download the packImage
			}
		};

		@Override
		public int getCount() {
			// A null pack list counts as zero rows, which notifyDataSetChanged turns into showing
			// the connection error layout.
			return manifest.getVisibleStickerPacks() == null ? 0 : manifest.getVisibleStickerPacks().size();
		}

		@Override
		public Object getItem(int position) {
			return manifest.getVisibleStickerPacks().get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((StickerPack) getItem(position)).id;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			Holder h = null;
			// A recycled view without a Holder tag is discarded and a fresh row is inflated.
			if (v != null) {
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof Holder)) {
					v = null;
				}
			}

			if (v == null) {
				v = View.inflate(getSupportActivity(), R.layout.sticker_pack_item, null);
				h = new Holder();
				h.packLogoProgress = (ProgressBar) v.findViewById(R.id.packLogoProgress);
				h.packLogo = (ImageView) v.findViewById(R.id.packLogo);
				h.packName = (TextView) v.findViewById(R.id.packName);
				h.packPrice = (TextView) v.findViewById(R.id.packPrice);
				h.packStatusProgress = (ProgressBar) v.findViewById(R.id.packStatusProgress);
				h.packStatus = (ImageView) v.findViewById(R.id.packStatus);
				v.setTag(h);
			}
			else {
				h = (Holder) v.getTag();
			}
			StickerPack pack = (StickerPack) getItem(position);
			h.packId = pack.id;
			String productId = pack.productId;

			// The recycled row's old logo is cleared and the spinner shown, so no other pack's
			// image appears while this one loads.
			h.packLogo.setImageBitmap(null);
			h.packLogoProgress.setVisibility(View.VISIBLE);

			// The image is downloaded to the pack's file location with "store_image" appended, and
			// Picasso loads that local path, not the remote URL.
			String localUri = MediaHelper.getFileUriForStickerPack(getSupportActivity(), pack.id) + "store_image";
			MediaHelper.downloadToFile(getSupportActivity(), localUri, pack.storeImageURL, false, downloadListener);

			com.squareup.picasso.Picasso.with(getSupportActivity()).load(localUri).into(h.packLogo);
			// gets the price of the pack from in-app billing
			InAppItemDetails inAppItemDetails = InAppBilling.getInstance(getSupportActivity()).getItemDetails(productId);
			String price = null;
			String name = pack.name;
			if (inAppItemDetails != null) {
				price = inAppItemDetails.getPrice();
			}
			h.packName.setText(name);
			boolean isFree = false;
			// Price text order: a "share.facebook" unlock type shows the like text; a billing
			// price with nonzero cost is kept; cost 0 shows the free text and marks isFree;
			// otherwise the bare cost, so cost 2 with no billing details shows "2".
			if("share.facebook".equalsIgnoreCase(pack.unlockType)) {
				price = resources.getString(R.string.sticker_pack_facebook_like);
			}				
			// at this point the price returned by the in app billing can be null,
			// in this case, we should fallback to the store manifest cost
			else if (price != null && pack.cost != 0) {
				// do nothing
			} else if (pack.cost == 0) {
				price = resources.getString(R.string.sticker_pack_free);
				isFree = true;
			} else price = "" + pack.cost;
			h.packPrice.setText(price);
			h.packPrice.setTextColor(resources.getColor(R.color.sticker_pack_price));
			// shows who unlocked (or gifted) the pack
			for (int j = 0; j < unlockedItems.size(); j++) {
				UnlockItem unlockItem = unlockedItems.get(j);
				if (pack.productId.equalsIgnoreCase(unlockItem.productId)) {
					User user = User.getInstance(getSupportActivity());
					String myUserUuid = user.userUUID;
					price = "";
					if (unlockItem.referenceUUID.startsWith("internal")) {
						price = getSupportActivity().getString(R.string.sticker_pack_gifted_by_couple);
					} else if (myUserUuid != null && myUserUuid.equalsIgnoreCase(unlockItem.createdBy)) {
						price = resources.getString(R.string.sticker_pack_unlocked_by, user.name);
						h.packPrice.setTextColor(resources.getColor(R.color.gray));
					} else if (user.other != null) {
						price = resources.getString(R.string.sticker_pack_unlocked_by, user.other.name);
						h.packPrice.setTextColor(resources.getColor(R.color.gray));
					}
					h.packPrice.setText(price);
					break;
				}
			}
			
			// Icon cases in order: unlocked with status 2 gets the unlocked icon; unlocking but
			// not unlocked, or status 1, gets locked; not free and not unlocked gets the like icon
			// for "share.facebook" packs or locked; anything else gets locked.
			if (areUnlockedItemsReady) {
				h.packStatusProgress.setVisibility(View.GONE);
				h.packStatus.setVisibility(View.VISIBLE);

				boolean isUnlocked = unlockedItemIds.contains(productId);
				boolean isUnlocking = inAppPurchaseItemIds.contains(productId);
				int pakcStatus = pack.status;
				if (isUnlocked && pakcStatus == 2) {
					h.packStatus.setImageResource(R.drawable.ic_sticker_unlocked);
				}
				// checks if is unlocking
				else if ((isUnlocking && !isUnlocked) || pakcStatus == 1) {
					h.packStatus.setImageResource(R.drawable.ic_sticker_locked);
				}
				// if not free
				else if (!isFree && !isUnlocked) {
					if("share.facebook".equalsIgnoreCase(pack.unlockType)) {
						h.packStatus.setImageResource(R.drawable.ic_sticker_facebook_like);
					} else {
						h.packStatus.setImageResource(R.drawable.ic_sticker_locked);
					}
				}
				else {
					h.packStatus.setImageResource(R.drawable.ic_sticker_locked);
				}
				// downloads the pack
				if (isUnlocked && pack.status == 0) {
					StoreManager.getInstance(getSupportActivity()).downloadStickerPack(getSupportActivity(), pack.id);
				}
			}

			// highlights the pack background if not seen before
			v.setBackgroundColor(BadgeManager.getInstance(getSupportActivity()).isItemSeen(4,
					"sticker_pack_" + pack.id) ? 0 : getResources().getColor(R.color.not_seen));
			return v;
		}
		/**
		 * Each refresh also shows the connection error layout when there are no rows and hides it
		 * otherwise.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			layoutConnectionError.setVisibility(getCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Banner pages come from the manifest's banner URLs; each page is a new center-cropped
	 * ImageView filled by Picasso and removed again in destroyItem.
	 */
	class MarketingPagerAdapter extends PagerAdapter {
		private com.squareup.picasso.Picasso picasso;
		private StoreManager manifest;
		@Override
		public int getCount() {
			// A null banner list gives zero pages, which also makes the rotation reset its index
			// to 0.
			return manifest.getBanners() != null ? manifest.getBanners().size() : 0;
		}
		public MarketingPagerAdapter () {
			this.manifest = StoreManager.getInstance(getSupportActivity());
			picasso = com.squareup.picasso.Picasso.with(getSupportActivity());
		}
		@Override
		public Object instantiateItem(View collection, int position) {
			ImageView imageView = new ImageView(getSupportActivity());
			imageView.setBackgroundColor(Color.WHITE);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String url = (String) manifest.getBanners().get(position);
			picasso.load(url).into(imageView);
			((ViewPager) collection).addView(imageView, 0);
			return imageView;
		}
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the ImageView itself, so matching is by identity.
			return view == ((View) object);
		}
	}

}
