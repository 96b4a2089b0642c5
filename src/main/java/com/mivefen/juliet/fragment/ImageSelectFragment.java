/*
 * Shows the timeline items stored in the database as a grid of square thumbnails and passes a
 * tapped item's ID either straight to the delegate or, in share mode, to an action sheet fragment
 * placed over the grid. The grid is refilled on resume and whenever a local broadcast reports a
 * timeline update, while an item-update broadcast only redraws the existing cells. The column
 * count is worked out from the view's width after layout and again after a configuration change.
 * It is kept in a field that the adapter reads to size every cell. The broadcast receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.mivefen.juliet.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.JulietImageSelectDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;

public class ImageSelectFragment extends BaseFragment implements ActionSheetFragment.ActionSheetFragmentDelegate {

	public static final String TAG = "PhotoSelect";

	private JulietImageSelectDelegate delegate;
	
	private Database database = null;
	private GridView gridView;
	private MomentsAdapter adapter;
    private LocalBroadcastManager localBroadcastManager = null;
	private JulietBroadcastReceiver broadcastReceiver;
	/**
	 * Set and cleared around a single synchronous database read, so it only blocks a re-entrant
	 * call made during that read.
	 */
	private boolean isMomentsUpdating = false;
	/**
	 * Starts at 3 until updateNumColumns runs. The adapter divides by it, and updateNumColumns
	 * never stores less than 1.
	 */
	private int columnCount = 3;
	/**
	 * Read from the "share" argument and stays false when the fragment has no arguments.
	 */
	private boolean share = false;

	/**
	 * Non-null only while an action sheet is showing, which is how onBackPressed decides whether
	 * it consumed the back press.
	 */
	private ActionSheetFragment actionSheetFragment = null;

	public void setDelegate(JulietImageSelectDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moments_fragment, container, false);

		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if(args != null) {
			share = args.getBoolean("share");
		}
		
		broadcastReceiver = new JulietBroadcastReceiver();
		
		database = Database.getInstance(getSupportActivity());

		gridView = (GridView)view.findViewById(R.id.media);
		adapter = new MomentsAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, final View itemView, final int itemPosition, final long itemId) {
				if (ImageSelectFragment.this.delegate != null) {
					// The tag is the Holder that getView sets. Cells built for a null item carry
					// no Holder, so tapping them does nothing.
					Object tag = itemView.getTag();
					if (tag instanceof Holder) {
						Holder holder = (Holder) itemView.getTag();
						String selectedItemId = holder.itemId;
						
						if (share) {
							showActionSheet(selectedItemId);
						} else {
							if (delegate != null) {
								delegate.imageSelectDidSelectImage(selectedItemId);
							}
						}
					}
				}
			}
		});
		
		return view;
	}

	/**
	 * Hides the action bar and passes the single item ID as a one-element "itemIDs" list. It then
	 * makes the container visible before the sheet is added.
	 */
	private void showActionSheet(String itemId) {
		getSupportActivity().getSupportActionBar().hide();
		
		actionSheetFragment = new ActionSheetFragment();
		Bundle args = new Bundle();
		ArrayList<String> itemIds = new ArrayList<String>();
		itemIds.add(itemId);
		args.putStringArrayList("itemIDs", itemIds);
		actionSheetFragment.setArguments(args);
		actionSheetFragment.setDelegate(this);
		
		View actionSheet = getView().findViewById(R.id.actionSheetFragment);
		if (actionSheet != null) {
			actionSheet.setVisibility(View.VISIBLE);
		}
		
		// The add transaction is committed on the UI thread 100 ms later and pushed onto the back
		// stack.
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				getSupportFragmentManager().beginTransaction()
				.add(R.id.actionSheetFragment, actionSheetFragment)
				.addToBackStack(null)
				.commit();
			}
		}, 100);
	}
	
	/**
	 * The action bar comes back after 100 ms, but the field is cleared at once, so later back
	 * presses are no longer reported as handled.
	 */
	private void hideActionSheet() {
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				getSupportActivity().getSupportActionBar().show();
			}
		}, 100);

		actionSheetFragment = null;
	}
	
	/**
	 * Returns true only while a sheet is open. The sheet gets its own onBackPressed first and is
	 * then hidden here.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (actionSheetFragment != null) {
			actionSheetFragment.onBackPressed();
			hideActionSheet();
			handled = true;
		}
		return handled;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivefen.juliet.item_updates");
		filter.addAction("com.mivefen.juliet.action.TIMELINE_UPDATED");
        if(localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
        }
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        
        // Posted so that it runs after the view is laid out, because updateNumColumns reads
        // getView()'s width. If the database returns no items, the user sees a toast and the
        // hosting activity is finished.
        gridView.post(new Runnable() {
			@Override
			public void run() {
				updateNumColumns();
		        updateMoments(false);
		        
	    		if (adapter.getCount() == 0) {
	    			Toast.makeText(getSupportActivity(), "No Moments available", Toast.LENGTH_LONG).show();
	    			getSupportActivity().finish();
	    		}
			}
        });
        
        Analytics.startTimedEvent("MOMENTS_START");
	}
	
	@Override
	public void onPause() {
        super.onPause();
        if(localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
        }
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        
        Analytics.endTimedEvent("MOMENTS_START");
        Analytics.logEvent("MOMENTS_FINISH");
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The columns are recomputed 100 ms later, reading the view's width at that moment rather
        // than inside the callback.
        gridView.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateNumColumns();
			}
        }, 100);
	}

	@Override
	public String getTitle() {
		Resources resources = getSupportActivity().getResources();
		return resources.getString(R.string.select_photo);
	}

	/**
	 * Allows about one column per 80 dp of view width, with at least 1 and at most 7 in landscape
	 * or 5 in portrait. For example, 1080 px at density 3 gives 360 dp / 80 = 4.5, floored to 4. A
	 * 1920 px landscape view at the same density gives 8, which is capped to 7.
	 */
	public void updateNumColumns() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getSupportActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		float density = getSupportActivity().getResources().getDisplayMetrics().density;
		int width = getView().getWidth();
		int height = getView().getHeight();
		
		// roughly one column per 80dp, capped by orientation
		int imageWidth = 80;
		int numColumns = (int) Math.floor((width / density) / (imageWidth));
		numColumns = Math.max(1, numColumns);
		numColumns = Math.min(numColumns, width > height ? 7 : 5);

	    gridView.setNumColumns(numColumns);
	    this.columnCount = numColumns;
	}

	/**
	 * Replaces the adapter's list with the database's current items and redraws the grid.
	 */
	private void updateMoments(boolean isNew) {
		
		if (!isMomentsUpdating) {
			isMomentsUpdating = true;
			
			final ArrayList<TimelineItem> items = database.getTimelineItems(2);
			isMomentsUpdating = false;
	        
	        adapter.changeData(items);
	        adapter.notifyDataSetChanged();
		}

    }
	
	/**
	 * Links a cell to its image view and to the item ID that the click listener reports.
	 */
	private static class Holder {
		public ImageView imageView;
		public String itemId;
	}

	private class MomentsAdapter extends BaseAdapter {
		
		/**
		 * Runs when Picasso fails to load an item's image. It reads the item ID from the image
		 * view's tag, which getView sets, and asks MediaHelper to download that item. A successful
		 * load does nothing here.
		 */
		private Callback imageLoadingErrorCallback = new Callback() {
			@Override
			public void onSuccess(ImageView imageView) {
			}

			@Override
			public void onError(ImageView imageView) {
				String itemId = (String) imageView.getTag();
				MediaHelper.downloadTimelineItem(getSupportActivity(), itemId, false, true);
			}
		};

		private ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
		
		public MomentsAdapter() {
		}

		/**
		 * Stores the caller's list reference. The caller must call notifyDataSetChanged
		 * afterwards, as updateMoments does.
		 */
		public void changeData(ArrayList<TimelineItem> items) {
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final View itemView = convertView;
			View view = itemView;

			final TimelineItem item = (TimelineItem) getItem(position);
			if (item != null) {
				Holder holder = null;
				if (itemView != null) {
					holder = (Holder) itemView.getTag();
				}

				// A new cell is inflated when there is no recycled view or when the recycled view
				// has no Holder tag.
				if (view == null || holder == null) {
					LayoutInflater inflater = (LayoutInflater) getSupportActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.image_select_item, null);
					holder = new Holder();
					holder.imageView = (ImageView) view.findViewById(R.id.momentsImage);
					holder.itemId = item.itemId;
				}

				int gridViewWidth = gridView.getWidth();
				// Falls back to 720 px while the grid has no width yet.
				if(gridViewWidth <= 0) {
					gridViewWidth = 720;
				}

				// Gives each cell an equal square share of the width after taking off columnCount
				// + 1 pixels. For example, 720 px with 3 columns gives (720 - 3 - 1) / 3 = 238 px.
				int imageWidth = (gridViewWidth - columnCount - 1) / columnCount;

				ImageView imageView = holder.imageView;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageWidth, imageWidth);
				view.setLayoutParams(params);

				holder.itemId = item.itemId;
				
				// Clears the recycled bitmap so the cell does not show the previous item's image
				// while the new one loads. The tag holds the ID that the error callback needs.
				imageView.setImageBitmap(null);
				imageView.setTag(holder.itemId);
				imageView.setBackgroundColor(Color.WHITE);
				
				final String itemId = holder.itemId;
				Uri uri = Uri.parse(MediaHelper.getFileUriForItemId(getSupportActivity(), itemId, MediaHelper.IMAGE));
				Picasso.with(getSupportActivity()).load(uri).resize(imageWidth, imageWidth, true).centerCrop().into(imageView, imageLoadingErrorCallback);

				view.setTag(holder);
			}
			return view;
		}

		@Override
		public long getItemId(final int position) {
			// The row position doubles as the ID, so IDs change when the list is replaced.
			return position;
		}

		@Override
		public Object getItem(final int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}
	}

	private class JulietBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			
			// A timeline update reloads the list from the database. Any other broadcast is checked
			// for an int "action" extra, and ITEM_UPDATED only redraws the current cells.
			if ("com.mivefen.juliet.action.TIMELINE_UPDATED".equalsIgnoreCase(action)) {
				Trace.d(TAG, "Refresh moments");
				updateMoments(true);
			} else {
				int update = b.getInt("action");
				if (update == JulietConfig.ITEM_UPDATED) {
					Trace.d(TAG, "Item updated");
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The three share callbacks all behave alike: in share mode they report RESULT_OK and close
	 * the hosting activity.
	 */
	@Override
	public void actionSheetFragmentDidShareTwitter() {
		hideActionSheet();
		if(share) {
			getSupportActivity().setResult(Activity.RESULT_OK);
			getSupportActivity().finish();
		}
	}

	@Override
	public void actionSheetFragmentDidShareFacebook() {
		hideActionSheet();
		if(share) {
			getSupportActivity().setResult(Activity.RESULT_OK);
			getSupportActivity().finish();
		}
	}

	@Override
	public void actionSheetFragmentDidShareInstagram() {
		hideActionSheet();
		if(share) {
			getSupportActivity().setResult(Activity.RESULT_OK);
			getSupportActivity().finish();
		}
	}

	/**
	 * Cancel and the remaining callbacks only hide the sheet and leave the grid open.
	 */
	@Override
	public void actionSheetFragmentDidCancel() {
		hideActionSheet();
	}

	@Override
	public void actionSheetFragmentDidSave() {
		hideActionSheet();
	}

	@Override
	public void actionSheetFragmentDidDelete() {
		hideActionSheet();
	}

	@Override
	public void actionSheetFragmentDidSelectProfilePhoto() {
		hideActionSheet();
	}
	
	@Override
	public void actionSheetFragmentDidSelectWalletPhoto() {
		hideActionSheet();
	}

}
