/*
 * Shows the image items from the database's timeline as full-screen, zoomable pages that the user
 * swipes through. refreshData reads the timeline, keeps only items whose event type is media and
 * media type is image, and picks the page to show. The inner adapter then builds one zoom view per
 * page and loads its image through a Picasso instance running on a single thread. Swipes, taps and
 * emptying of the list are reported to the delegate, and menu actions share, save or delete the
 * image on the current page. Local broadcasts and action-sheet callbacks trigger refreshData
 * again, which rebuilds the pager.
 */
package com.mivefen.juliet.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.mivefen.juliet.ProgressDrawable;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.view.ZoomImageView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.holoeverywhere.LayoutInflater;

public class ImageFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ActionSheetFragment.ActionSheetFragmentDelegate {
	public static final String ARGUMENT_ITEM_ID = "itemId";
	
	/**
	 * Callbacks to the host: the page index and page count when the visible page changes, a tap on
	 * an image, and the list becoming empty after a refresh.
	 */
	public interface ImageFragmentDelegate {
		void imageDidChange(int position, int size);
		void imageDidTapImage();
		void deletedLastImage();
	}
	
	private ViewPager pager;
	private PageAdapter pageAdapter;
	/**
	 * Last page index reported to the delegate from onPageScrolled, so the same index is not
	 * reported twice in a row during one drag.
	 */
	private int instantPageIndex;
	private ImageFragmentDelegate delegate;
    private Database database;
    private JulietBroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Item id passed in the arguments; refreshData opens on this item and sets the field to null
     * once the item is found in the list.
     */
    private String currentItemId;
    /**
     * Page index whose view getItemPosition should keep instead of recreating; -1 means none, and
     * the value is reset to -1 once it has been used.
     */
    private int animateHackCurrentIndex;
    /**
     * Set only while the action sheet is shown, so that activity results are forwarded to it.
     */
    private ActionSheetFragment actionSheetFragment = null;

	public void setDelegate(ImageFragmentDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment, container, false);
        setHasOptionsMenu(true);
        // getArguments() must be non-null with this key set, or no starting item is selected.
        this.currentItemId = getArguments().getString(ARGUMENT_ITEM_ID);
        this.animateHackCurrentIndex = -1;
        database = Database.getInstance(getSupportActivity());
        localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
        broadcastReceiver = new JulietBroadcastReceiver();
        
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        // The cast applies to density before the multiplication, so a density of 1.5 becomes 1 and
        // gives a 10 px margin rather than 15.
        pager.setPageMargin((int) getResources().getDisplayMetrics().density * 10);
        
		pageAdapter = new PageAdapter();
		pager.setAdapter(pageAdapter);
			
		pager.setOnPageChangeListener(this);
		
		ActionBar actionBar = getSupportActivity().getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
		// The adapter and database must exist before this first refresh, because refreshData reads
		// the pager's current page and fills the adapter.
		refreshData();
		
        return view;
    }

	
    @Override
    public void onResume() {
        super.onResume();

        // Register for item and timeline updates
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivefen.juliet.item_updates");
        filter.addAction("com.mivefen.juliet.action.TIMELINE_UPDATED");

        // Registered here and removed in onPause, so broadcasts reach the receiver only while the
        // fragment is resumed.
        this.localBroadcastManager.registerReceiver(this.broadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pageAdapter != null) {
            // Stops the single loader thread behind the adapter's Picasso instance; onCreateView
            // builds a new adapter with a new executor.
            pageAdapter.executor.shutdown();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(actionSheetFragment != null) {
            // Results go to the sheet only while it is shown; hideActionSheet clears the
            // reference.
            actionSheetFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The sheet receives a list holding one id under "itemIDs". Its container is made visible at
     * once, but the fragment itself is added 100 ms later and placed on the back stack.
     */
    private void showActionSheet(String item) {
        getSupportActivity().getSupportActionBar().hide();

        actionSheetFragment = new ActionSheetFragment();
        Bundle bundle = new Bundle();
        ArrayList<String> items = new ArrayList<String>();
        items.add(item);
        bundle.putStringArrayList("itemIDs", items);
        actionSheetFragment.setArguments(bundle);
        actionSheetFragment.setDelegate(ImageFragment.this);

        View actionSheetView = this.getView().findViewById(R.id.actionSheetFragment);

        if(actionSheetView != null) {
            actionSheetView.setVisibility(View.VISIBLE);
        }

        GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction().add(R.id.actionSheetFragment, actionSheetFragment)
                        .addToBackStack(null).commit();
            }

        }, 100L);
    }

    private void hideActionSheet() {
        GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                getSupportActivity().getSupportActionBar().show();

            }

        }, 100L);

        // Cleared right away, even though the action bar returns only after the delay.
        actionSheetFragment = null;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// After 200 ms the pager jumps one page back and then forward, both without animation.
		// This puts the current page in place again after the configuration change.
		pager.postDelayed(new Runnable() {
			public void run() {
				int currentItem = pager.getCurrentItem();
				pager.setCurrentItem(currentItem - 1, false);
				pager.setCurrentItem(currentItem, false);
			}
		}, 200);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getSupportActivity().getSupportMenuInflater().inflate(R.menu.image_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every action works on the item of the page shown when the menu item is tapped.
		int actionID = menuItem.getItemId();
		
		switch (actionID) {
        case R.id.image_share: {
            TimelineItem item = (TimelineItem) pageAdapter.getItem(pager.getCurrentItem());
            showActionSheet(item.itemId);
            break;
        }
		case R.id.image_save: {
			TimelineItem item = (TimelineItem) pageAdapter.getItem(pager.getCurrentItem());
			// Saves in the background. Each publishProgress replaces the previous toast with a
			// "saving" toast, and a final toast reports completion.
			new AsyncTask<TimelineItem, Integer, Void>() {
				Toast currentToast = null;
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (currentToast != null) {
						currentToast.cancel();
					}
					currentToast = Toast.makeText(getSupportActivity(), R.string.moments_saving_complete, Toast.LENGTH_SHORT);
					currentToast.show();
				}
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					if (currentToast != null) {
						currentToast.cancel();
					}
					currentToast = Toast.makeText(getSupportActivity(), R.string.moments_image_saving, Toast.LENGTH_SHORT);
					currentToast.show();
					super.onProgressUpdate(values);
				}
				
				@Override
				protected Void doInBackground(TimelineItem... params) {
					for (int i = 0; i < params.length; i++) {
						TimelineItem item = params[i];
						// Sends the 1-based index and the total count; onProgressUpdate ignores
						// both and only shows the toast.
						publishProgress(i + 1, params.length);
						MediaHelper.saveImageToGallery(getSupportActivity(), item.itemId);
					}
					
					return null;
				}
			}.execute(item);
			break;
		}
		case R.id.image_delete: {
			TimelineItem item = (TimelineItem) pageAdapter.getItem(pager.getCurrentItem());
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSupportActivity());
			alertDialogBuilder.setTitle(R.string.delete);
			alertDialogBuilder.setMessage(R.string.moments_image_delete_text);
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
			// The delete runs only after the user confirms. Cancel has no listener and simply
			// closes the dialog.
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncTask<TimelineItem, Integer, Void>() {
						Toast currentToast = null;
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							if (currentToast != null) {
								currentToast.cancel();
							}
							currentToast = Toast.makeText(getSupportActivity(), R.string.moments_deleting_complete, Toast.LENGTH_SHORT);
							currentToast.show();
							// Reloads the list from the database after the delete. This clamps the
							// page index and tells the delegate when no images remain.
							refreshData();
						}
						
						@Override
						protected void onProgressUpdate(Integer... values) {
							if (currentToast != null) {
								currentToast.cancel();
							}
							currentToast = Toast.makeText(getSupportActivity(), R.string.moments_image_deleting, Toast.LENGTH_SHORT);
							currentToast.show();
							super.onProgressUpdate(values);
						}
						
						@Override
						protected Void doInBackground(TimelineItem... params) {
							for (int i = 0; i < params.length; i++) {
								TimelineItem item = params[i];
								publishProgress(i + 1, params.length);
								JulietUtilities.deleteEvent(getSupportActivity(), item);
							}
							
							return null;
						}
					}.execute(item);					
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			
			break;
		}
		}
		
		// Returns true for every menu id, including ones this switch does not handle.
		return true;
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing here
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// With a single image there is no page to move to, so nothing is reported.
		int numImages = pageAdapter.getCount();

		if (numImages > 1) {
			// Reports the page that covers most of the screen. For example, scrolling from
			// position 2 at offset 0.7 reports page 3, and at offset 0.3 it reports page 2. An
			// offset of exactly 0.5 changes nothing.
			if (positionOffset < 0.5 && instantPageIndex != position) {
				instantPageIndex = position;
				if (delegate != null) {
					delegate.imageDidChange(instantPageIndex, numImages);
				}
			} else if (positionOffset > 0.5 && instantPageIndex != position + 1) {
				instantPageIndex = position + 1;
				if (delegate != null) {
					delegate.imageDidChange(instantPageIndex, numImages);
				}
			}
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		// Do nothing here
	}
	private class PageAdapter extends PagerAdapter {
		private ArrayList<TimelineItem> items;

		// Images are loaded one at a time on a single background thread.
		private ExecutorService executor = Executors.newSingleThreadExecutor();
		private Picasso picasso = new Picasso.Builder(getSupportActivity()).executor(executor).build();
		
		public void setItems(ArrayList<TimelineItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Zero before setItems is first called.
			return items != null ? items.size() : 0;
		}
		
		public Object getItem(int position) {
			// This returns null before setItems and for a position outside the list (e.g. 0 once all are deleted).
			return items != null && position < items.size() ? items.get(position) : null;
		}
		
		/**
		 * Every live view is recreated on notifyDataSetChanged except the one whose tag equals
		 * animateHackCurrentIndex. That view is kept once, then the marker resets to -1, so only
		 * one view is spared per change.
		 */
		@Override
		public int getItemPosition(Object object) {
			int result = POSITION_NONE;
			
			if (object != null) {
				if (object instanceof ZoomImageView) {
					ZoomImageView v = (ZoomImageView) object;
					Object tag = v.getTag();
					if (tag != null && tag instanceof Integer) {
						int position = (Integer) tag;
						
						// Keep the currently shown page so it isn't recreated
						if (position == animateHackCurrentIndex) {
							result = POSITION_UNCHANGED;
							animateHackCurrentIndex = -1;
						}
					}
				}
			
			}
			
			return result;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			// The view doubles as the page key object, which is why isViewFromObject compares
			// identity.
			ZoomImageView zoomImageView = new ZoomImageView(getSupportActivity());
			zoomImageView.setOnViewTapListener(new ZoomImageView.OnViewTapListener() {				
				@Override
				public void onViewTap(View view, float x, float y) {
					if (delegate != null) {
						delegate.imageDidTapImage();
					}
				}
			});
			// The tag records the page position for getItemPosition to compare.
			zoomImageView.setTag(position);
			
			int width = pager.getWidth();
			int height = pager.getHeight();
			
			// Fall back to the display size when the pager hasn't been laid out yet.
			if (width <= 0 || height <= 0) {
				DisplayMetrics metrics = new DisplayMetrics();
				getSupportActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}
			
			// The compound assignment truncates back to int. For example, a 720x1280 pager
			// requests a 792x1408 image, 10% larger than the screen.
			width *= 1.1f;
			height *= 1.1f;
			
			// Reads items directly, so setItems must have been called before the pager asks for
			// pages.
			final String itemId = items.get(position).itemId;
			
			// Skips the memory cache and shows a ProgressDrawable if loading fails. The image is
			// scaled to fit within the enlarged size.
			picasso.load(MediaHelper.getFileUriForItemId(getSupportActivity(), itemId, MediaHelper.IMAGE))
				.resize(width, height, true).centerInside().error(new ProgressDrawable(getResources(), 46)).skipMemoryCache()
				.transform(new Transformation() {			
			        @Override
			        public Bitmap transform(Bitmap source) {
			    		int width = source.getWidth();
			    		int height = source.getHeight();
			    		
						// Makes a copy covering the whole source, then frees the source if a new
						// bitmap came back.
						Bitmap squaredBitmap = Bitmap.createBitmap(source, 0, 0, width, height);
						
						if (squaredBitmap != source) {
							source.recycle();
						}
						
						// Draw the image onto a white background.
						Bitmap bitmap = Bitmap.createBitmap(width, height, source.getConfig());
		
						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.WHITE);
						
						Paint paint = new Paint();
						BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						paint.setShader(shader);
						paint.setAntiAlias(true);
		
						canvas.drawRect(new Rect(0, 0, width, height), paint);
		
						squaredBitmap.recycle();
						
						return bitmap;
			        }

			        @Override
			        public String key() {
			            // The item id identifies this transformation's result for Picasso.
			            return itemId;
			        }					
				}).into(zoomImageView);
			
			((ViewPager) container).addView(zoomImageView, 0);
			return zoomImageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	private void refreshData() {
		// Starting index used when the shown item is no longer found; the clamps below bring it
		// into range.
		int indexCurrentItem = pager.getCurrentItem();
		Object showingObject = pageAdapter.getItem(pager.getCurrentItem());
		String showingItemID = null;		
		boolean showingItemDeleted = true;
		
		if (showingObject != null && showingObject instanceof TimelineItem) {
			TimelineItem showingItem = (TimelineItem) showingObject;
			showingItemID = showingItem.itemId;
		}
		
		// An item requested through the arguments takes precedence
		if (currentItemId != null) {
			// The argument id wins over the visible page until that item has been found once.
			showingItemID = currentItemId;
		}
		
		int i = 0;
		
		ArrayList<TimelineItem> items = database.getTimelineItems(1);
		final ArrayList<TimelineItem> imageItems = new ArrayList<TimelineItem>(items.size());

		for (TimelineItem item: items) {
			// Keeps only items whose event type is "media" and media type is "image",
			// case-insensitively; all others are skipped.
			if (!("media".equalsIgnoreCase(item.eventType)) || !("image".equalsIgnoreCase(item.mediaType))) {
				continue;
			}
			
			imageItems.add(item);
			
			// The shown item is still present, so it was not deleted.
			if (item.itemId.equalsIgnoreCase(showingItemID)) {
				showingItemDeleted = false;
			}
			
			// i counts only kept images, so the index is the item's position within the filtered
			// list.
			if (item.itemId.equalsIgnoreCase(showingItemID)) {
				indexCurrentItem = i;
				currentItemId = null;
			}
			i++;
		}
		
		// Clamps to the last page. For example, if the shown item was page 4 of 5 and was deleted,
		// 4 images remain and page 3 is shown.
		if (indexCurrentItem >= imageItems.size()) {
			indexCurrentItem = imageItems.size() - 1;
		}
	
		// An empty list leaves -1 after the clamp above, which becomes 0.
		if (indexCurrentItem < 0) {
			indexCurrentItem = 0;
		}
		
		if (imageItems.size() == 0 && delegate != null) {
			delegate.deletedLastImage();
		}
		
		final int newCurrentIndex = indexCurrentItem;
		
		if (!showingItemDeleted) {
			// Marks the surviving item's new index so getItemPosition keeps its view.
			this.animateHackCurrentIndex = newCurrentIndex;
		}

		GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				// setItems notifies the change before the adapter is set again and the page is
				// selected. The delegate then gets the new index and count.
				pageAdapter.setItems(imageItems);
				pager.setAdapter(pageAdapter);
				pager.setCurrentItem(newCurrentIndex);
				
				if (delegate != null) {
					delegate.imageDidChange(newCurrentIndex, pageAdapter.getCount());
				}
			}
		});
	}

    @Override
    public void actionSheetFragmentDidShareTwitter() {
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidShareFacebook() {
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidShareInstagram() {
        hideActionSheet();
    }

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

        // Reloads after the sheet deletes an item, so the deleted image leaves the pager.
        GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
               refreshData();
            }
        });
    }

    @Override
    public void actionSheetFragmentDidSelectProfilePhoto() {
        hideActionSheet();
    }

    @Override
    public void actionSheetFragmentDidSelectWalletPhoto() {
        hideActionSheet();
    }

    private class JulietBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final Bundle bundle = intent.getExtras();

           if("com.mivefen.juliet.action.TIMELINE_UPDATED".equalsIgnoreCase(action)) {
               Trace.d(null, "Refresh images");

               // The refresh runs on the UI thread. refreshData posts its pager update back to
               // the UI thread itself.
               GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                   @Override
                   public void run() {
                       refreshData();
                   }
               });
           } else {
                // Any other action is read from the extras' "action" int. Only ITEM_UPDATED is
                // handled; other values are ignored.
                int actionInt = bundle.getInt("action");
                switch(actionInt) {
                    // Image of an item was updated
                    case JulietConfig.ITEM_UPDATED:
                        Trace.d(null, "Image updated");
                        if(pageAdapter != null) {
                            // Keeps the current page's view and recreates every other page, so
                            // they load their images again.
                            animateHackCurrentIndex = pager.getCurrentItem();
                            pageAdapter.notifyDataSetChanged();
                        }
                        break;
                }
           }
        }
    }
}
