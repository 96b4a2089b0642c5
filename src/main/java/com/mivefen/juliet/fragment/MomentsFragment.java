/*
 * Shows the timeline's media items (images, videos and audio notes) from
 * Database.getTimelineItems(1) as a grid of square cells, with the column count derived from the
 * fragment's width. Outside selection mode, a tap on an image or video is passed to the delegate,
 * and a tap on an audio note starts or toggles it through JulietAudioManager. A long press or the
 * edit button starts an action mode in which taps toggle positions in selectedIndexes, and share,
 * save or delete act on those positions. Share opens an ActionSheetFragment whose delegate
 * callbacks hide it again, while save and delete run AsyncTasks that report progress in toasts. A
 * local broadcast receiver, registered from onResume to onPause, reloads or redraws the grid.
 */
package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.JulietMomentsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;

import java.io.File;
import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class MomentsFragment extends BaseFragment implements ActionSheetFragment.ActionSheetFragmentDelegate {
    public static final String TAG = "Moments";
    private Database database = null;
    private LocalBroadcastManager localBroadcastManager = null;
    private JulietBroadcastReceiver broadcastReceiver;
    /**
     * Set true only while getTimelineItems runs, so a second updateMoments call made during that
     * read returns without loading.
     */
    private boolean isMomentsUpdating = false;

    private GridView gridView;
    private MomentsAdapter adapter;
    private JulietMomentsDelegate delegate;
    /**
     * Starts at 3 and is overwritten by updateNumColumns; the adapter divides the grid width by it
     * to size cells, so it must stay at least 1, which updateNumColumns ensures.
     */
    private int columnCount = 3;
    private MomentsActionCallback mActionModeCallback = null;
    /**
     * Non-null while the selection action mode is showing; the click listener uses it to choose
     * between opening an item and toggling its selection.
     */
    private ActionMode mActionMode = null;
    
    /**
     * Holds adapter positions, not item ids, in the order they were selected; the adapter reads it
     * to draw the selection shadow, so every change is followed by notifyDataSetChanged.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    
    private TextView info;
    private TextView archive;
    
    /**
     * Non-null from showActionSheet until hideActionSheet; onBackPressed and onActivityResult
     * forward to the sheet only while it is set.
     */
    private ActionSheetFragment actionSheetFragment = null;
    
    /**
     * Per-cell view cache stored as the cell's tag; getView fills itemId and type, and the click
     * listener reads them back to decide what to open.
     */
    private static class Holder {
        ImageView imageView;
        ImageView playView;
        TextView lengthView;
        View selectedShadow;
        String itemId;
        String type;
    }

    /**
     * With no delegate set, taps outside selection mode do nothing, including on audio notes,
     * because the whole tap branch is guarded by the delegate check.
     */
    public void setDelegate(JulietMomentsDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.moments_fragment, container, false);
        // Needed so that onCreateOptionsMenu is called and the edit button gets added.
        setHasOptionsMenu(true);

        broadcastReceiver = new JulietBroadcastReceiver();
        database = Database.getInstance(getSupportActivity());
        gridView = (GridView)view.findViewById(R.id.media);
        
        info = (TextView) view.findViewById(R.id.info);
        archive = (TextView) view.findViewById(R.id.archive);
        
        mActionModeCallback = new MomentsActionCallback();
        
        // Starts with an empty list; the first data arrives from the updateMoments call that
        // onResume posts.
        adapter = new MomentsAdapter();
  
        gridView.setAdapter(adapter);
        
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, final View view, final int itemPosition, long itemId) {
				// In selection mode every tap goes to the selection toggle below instead of
				// opening the item.
				if (mActionMode == null) {
					if (delegate != null) {
						Object tag = view.getTag();
						if (tag instanceof Holder) {
							Holder holder = (Holder) view.getTag();
							// Renamed because the listener's long parameter is already called
							// itemId.
							final String itemId2 = holder.itemId;
							String type = holder.type;
							
							if ("image".equalsIgnoreCase(type)) {
								delegate.momentsDidSelectImage(itemId2);
								
							} else if ("video".equalsIgnoreCase(type)) {
								delegate.momentsDidSelectVideo(itemId2);

							} else if ("audio".equalsIgnoreCase(type)) {
								File filesDir = getSupportActivity().getFilesDir();
								// The audio path is the app files directory plus the item id;
								// getView and the delete task build the same string, and
								// isThisAudioBeingManaged only matches if all three stay
								// identical.
								String filepath = new StringBuilder(filesDir.getAbsolutePath()).append(File.separator).append(itemId2).toString();
								// Each playback event redraws just this cell, so its play or pause
								// icon follows the player; itemPosition is captured when the tap
								// happens.
								JulietAudioManager.Delegate delegate2 = new JulietAudioManager.Delegate() {
									@Override
									public void audioDidStart(int msecDuration) {
										refreshAudioNote(itemPosition);
									}
									
									@Override
									public void audioDidError() {
										refreshAudioNote(itemPosition);
									}
									
									@Override
									public void audioDidEnd() {
										refreshAudioNote(itemPosition);
									}
									
									@Override
									public void audioDidChangeProgress(int currentPosition) {
										refreshAudioNote(itemPosition);
									}
								};
								// A different file, or no file, is managed: load this one, attach
								// the delegate and play. The same file tapped again is toggled
								// between pause and resume, and keeps the delegate it was given on
								// its first tap.
								if (!JulietAudioManager.isThisAudioBeingManaged(filepath)) {
									JulietAudioManager.setAudioFile(filepath);
									JulietAudioManager.setDelegate(delegate2);
									JulietAudioManager.playAudio();
							
								} else {
									JulietAudioManager.toggleAudio();
								}
								// Redraw at once, since the cell's icon depends on whether the
								// player is playing.
								refreshAudioNote(itemPosition);
							}
						}	
					}
				} else {
					mActionModeCallback.onItemCheckedStateChanged(mActionMode, itemPosition, itemId);
				}
			}
        });
        
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, final long id) {
                boolean handled = false;

                if (mActionMode == null) {
                    mActionMode = getSupportActivity().startActionMode(mActionModeCallback);
                    // mActionMode is assigned before this call, so the callback's title update
                    // sees an active mode.
                    mActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id);
                    handled = true; // Yes, we handled this.
                }

                return (handled);
            }
        });
        // With 300 ms here and 250 ms posted later from onResume, the scroll normally runs after
        // the first load, so getCount() reflects the loaded items.
        GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                gridView.setSelection(adapter.getCount());
            }
        }, 300l);

        getSupportActivity().registerForContextMenu(gridView);

        User user = User.getInstance(getSupportActivity());
        User other = user.other;
        // Formats the empty-grid message with the other user's name; updateMoments decides when it
        // is shown.
        String infoString = getSupportActivity().getResources().getString(R.string.moments_no_moments, other.name);
        info.setText(infoString);
        
        return (view);
    }


    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (actionSheetFragment != null) {
    		actionSheetFragment.onActivityResult(requestCode, resultCode, data);
    	}
    	
	}
    
    /**
     * Hides the action bar, creates the sheet with the chosen item ids under the "itemIDs"
     * argument, shows its container, and adds it 100 ms later.
     */
    private void showActionSheet(ArrayList<String> itemIds) {
    	this.getSupportActivity().getSupportActionBar().hide();
    	actionSheetFragment = new ActionSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("itemIDs", itemIds);
        actionSheetFragment.setArguments(bundle);
        actionSheetFragment.setDelegate(this);
        
        View actionSheetView = getView().findViewById(R.id.actionSheetFragment);
        if (actionSheetView != null) {
            actionSheetView.setVisibility(View.VISIBLE);
        }
        
        GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
        	@Override
        	public void run() {
        		// Added to the back stack, so a back press pops the sheet fragment.
        		getSupportFragmentManager().beginTransaction().add(R.id.actionSheetFragment, actionSheetFragment).addToBackStack(null).commit();
		}
	}, 100l);
    }
    
    
    private void hideActionSheet() {
    	
		// The action bar, the selection clearing and the redraw run 100 ms later; this is where
		// the selection kept during share is finally cleared.
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				getSupportActivity().getSupportActionBar().show();
				selectedIndexes.clear();
				adapter.notifyDataSetChanged();
			}
		}, 100l);
    	
    	// Cleared at once rather than in the delayed block, so onBackPressed and onActivityResult
    	// stop forwarding immediately.
    	actionSheetFragment=null;
    }
    
	/**
	 * Returns true only when a sheet was showing and has been closed, telling the caller the back
	 * press was consumed.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (actionSheetFragment != null) {
			actionSheetFragment.onBackPressed();
			this.hideActionSheet();
			handled = true;
		}
		return handled;
	}
    
    /**
     * Rebinds a single visible audio cell in place by passing its existing child view back to
     * getView, instead of redrawing the whole grid with notifyDataSetChanged.
     */
    private void refreshAudioNote(int position) {
    	Trace.d("Moments", "Refresh Audio Note");
    	
		int firstPos = gridView.getFirstVisiblePosition();
		int lastPos = gridView.getLastVisiblePosition();
		
		// Skips -1 and positions outside the visible range; for a visible position the child index
		// is position minus the first visible position, e.g. first visible 6 and position 8 give
		// child 2.
		if ((position != -1) && !((position < firstPos) || (position > lastPos))) {
			// Errors such as a position that no longer exists after a reload are printed and
			// ignored.
			try {
				Object obj = gridView.getItemAtPosition(position);
				if (obj != null && obj instanceof TimelineItem) {
					TimelineItem item = (TimelineItem) obj;
					// Only audio media cells are redrawn; their play or pause icon is the only
					// thing that changes during playback.
					if ("media".equalsIgnoreCase(item.eventType) && "audio".equalsIgnoreCase(item.mediaType)) {
						final View view = gridView.getChildAt(position - firstPos);
						if (view != null) {
							adapter.getView(position, view, (ViewGroup) view.getParent());
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
    }
	

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so items already in the menu do not stay next to this fragment's menu.
        menu.clear();
        getSupportActivity().getSupportMenuInflater().inflate(R.menu.moments_menu, menu);
        MenuItem item = menu.findItem(R.id.moments_edit);
        // Replaces the edit item with a custom view whose button starts selection mode with
        // nothing selected.
        item.setActionView(R.layout.menu_edit);

        final View view = item.getActionView();
        if (view != null) {
            Button button = (Button)view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	startSelectMode();
                    
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both timeline updates and single-item updates arrive through this filter;
        // JulietBroadcastReceiver tells them apart.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivefen.juliet.item_updates");
        filter.addAction("com.mivefen.juliet.action.TIMELINE_UPDATED");
        // Created lazily here and in onPause, so whichever runs first initialises it.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
        }
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        // Delayed so the view has been laid out; updateNumColumns divides by the view width, which
        // is 0 before layout and would give the minimum of one column.
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNumColumns();
                updateMoments(false);
            }
        }, 250l);
        
        // Timed event that onPause ends, so each visible stretch of the fragment is timed once.
        Analytics.startTimedEvent("MOMENTS_START");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
        }
        // Paired with the registration in onResume, so no broadcasts reach the grid while the
        // fragment is paused.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        
        //Stop Playing Audio
        JulietAudioManager.reset();
        Analytics.endTimedEvent("MOMENTS_START");
        Analytics.logEvent("MOMENTS_FINISH");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Waits 200 ms so the view has its new width before the column count is computed again.
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNumColumns();
            }
        }, 200l);
    }
    
    /**
     * Enters selection mode with nothing selected; the callback is recreated if it was never set,
     * and onCreateActionMode sets the count-0 title.
     */
    public void startSelectMode() {
        if (mActionModeCallback == null) {
            mActionModeCallback = new MomentsActionCallback();
        }
        mActionMode = getSupportActivity().startActionMode(mActionModeCallback);
    }

    @Override
    public String getTitle() {
        return (getSupportActivity().getResources().getString(R.string.moments));
    }

    public void updateNumColumns() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display active = getSupportActivity().getWindowManager().getDefaultDisplay();
        active.getMetrics(metrics);
        float screenDensity = getSupportActivity().getResources().getDisplayMetrics().density;
        final int width = getView().getWidth();
        final int height = getView().getHeight();
        Trace.d("Moments", "Update width "+width+", height "+height);
        // One column per 80dp, capped at 7 in landscape and 5 in portrait
        int count = (int)Math.floor(width / screenDensity / 80);
        // Keeps at least one column even for a width of 0, which also keeps the adapter's division
        // by columnCount valid.
        count = Math.max(1, count);
        // Orientation is judged from the fragment view's own width and height, not from the
        // display.
        count = Math.min(count, (width > height) ? 7 : 5);
        gridView.setNumColumns(count);
        columnCount = count;
    }
    
    

    /**
     * Reloads the full list and chooses one of three states: items present hides both labels; no
     * items with the hasArchivedItems preference shows the archive label; otherwise the info label
     * is shown.
     */
    private void updateMoments(boolean toBottom) {
        if (!isMomentsUpdating) {
            isMomentsUpdating = true;

            ArrayList<TimelineItem> items = database.getTimelineItems(1);
            isMomentsUpdating = false;

            if (items.size() > 0) {        	
            	info.setVisibility(View.GONE);
                archive.setVisibility(View.GONE);
            }
            else {
            	
            	boolean hasArchivedItems = Preferences.getInstance(getSupportActivity()).getBoolean("hasArchivedItems", false);
            	if(hasArchivedItems)
            	{
            		archive.setVisibility(View.VISIBLE);
            		info.setVisibility(View.GONE);
            	}
            	else
            	{
                	info.setVisibility(View.VISIBLE);
                	archive.setVisibility(View.GONE);
            	}
            }
            
            // The adapter keeps the list it is given, so notifyDataSetChanged must follow for the
            // grid to redraw.
            adapter.changeData(items);
            adapter.notifyDataSetChanged();
        }
    }
    
    private class MomentsAdapter extends BaseAdapter
    {
        private ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
        /**
         * When an image file fails to load, the item id stored in the image view's tag by getView
         * is passed to MediaHelper.downloadTimelineItem; a successful load needs no action.
         */
        private Callback imageLoadingErrorCallback = new Callback() {
			@Override
			public void onSuccess(ImageView imageView) {
			}

			@Override
			public void onError(ImageView imageView) {
                MediaHelper.downloadTimelineItem(getSupportActivity(), (String)imageView.getTag(), false, true);
			}
        };

        public MomentsAdapter() {
        }

        /**
         * Does not notify the grid; callers must call notifyDataSetChanged afterwards.
         */
        public void changeData(ArrayList<TimelineItem> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TimelineItem item = (TimelineItem)getItem(position);
            LayoutInflater inflater;
            Holder holder = null;

            // When there is no item the view passed in is returned untouched.
            if (item != null) {
                if (view != null) {
                    holder = (Holder)view.getTag();
                }

                // A recycled view is reused only if it carries a Holder tag; otherwise a new cell
                // is inflated and its child views cached.
                if ((view == null) || (holder == null)) {
                    inflater = (LayoutInflater)getSupportActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so the layout params are set explicitly further
                    // down.
                    view = inflater.inflate(R.layout.moments_item, null);

                    holder = new Holder();
                    holder.imageView = (ImageView)view.findViewById(R.id.momentsImage);
                    holder.playView = (ImageView)view.findViewById(R.id.playView);
                    holder.lengthView = (TextView)view.findViewById(R.id.lengthView);
                    holder.selectedShadow = view.findViewById(R.id.selectedShadow);
                    holder.itemId = item.itemId;
                }
                
                
                
                int width = gridView.getWidth();
                // Before the grid has been measured its width is 0, so 720 is used to get a
                // non-zero cell size.
                if (width <= 0) {
                    width = 720;
                }
                // Leaves about one pixel per column gap; e.g. width 1080 with 4 columns gives
                // (1080 - 4 - 1) / 4 = 268 px square cells.
                final int cellWidth = (width - columnCount - 1) / columnCount;

                ImageView imageView = holder.imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(cellWidth, cellWidth);
                view.setLayoutParams(params);
                
                holder.itemId = item.itemId;
                
                // Selection is looked up by position, so it follows the position, not the item, if
                // the list changes.
                final boolean checked = (selectedIndexes.contains(position));


                // Clears the previous image so a recycled cell does not show another item while
                // loading, and stores the item id for the error callback.
                imageView.setImageBitmap(null);
                imageView.setTag(holder.itemId);
                if (checked) {
                    holder.selectedShadow.setBackgroundColor(getSupportActivity().getResources().getColor(R.color.holo_blue_light));
                }
                else {
                    holder.selectedShadow.setBackgroundColor(Color.TRANSPARENT);
                }

                final String eventType = item.eventType;
                final String mediaType = item.mediaType;
                if ("media".equalsIgnoreCase(eventType) && "video".equalsIgnoreCase(mediaType)) {
                    holder.playView.setVisibility(View.VISIBLE);
                    holder.playView.setImageResource(R.drawable.moments_video_play_button);
                    
                    // mediaLength is multiplied by 1000 before formatting; a length of 0 or less
                    // hides the label.
                    int length = item.mediaLength;
                    if(length > 0){
                        holder.lengthView.setVisibility(View.VISIBLE);
                        holder.lengthView.setText(JulietUtilities.getFormattedTimeLength(length*1000));
                    }
                    else{
                    	holder.lengthView.setVisibility(View.INVISIBLE);
                    }
                    
                    
                    holder.type = "video";

                    // Loads the video thumbnail resized and center-cropped to the cell; unlike
                    // images, a failed load has no callback.
                    Picasso.with(getSupportActivity()).load(MediaHelper.getFileUriForItemId(getSupportActivity(), holder.itemId, MediaHelper.VIDEO_THUMB)).resize(cellWidth, cellWidth, true).centerCrop().into(imageView);

                }
                else if ("media".equalsIgnoreCase(eventType) && "audio".equalsIgnoreCase(mediaType)) {
                    holder.type = "audio";

                    // Cancels any load still pending for this recycled view, so it cannot
                    // overwrite the audio background.
                    Picasso.with(getSupportActivity()).cancelRequest(imageView);
                    holder.imageView.setImageResource(R.drawable.moments_audio_background);

                    holder.playView.setVisibility(View.VISIBLE);

                    holder.lengthView.setVisibility(View.VISIBLE);
                    int length = item.mediaLength;
                    holder.lengthView.setText(JulietUtilities.getFormattedTimeLength(length*1000));

                    File filesDir = getSupportActivity().getFilesDir();
					String filepath = new StringBuilder(filesDir.getAbsolutePath()).append(File.separator).append(holder.itemId).toString();
					// Shows the pause icon only when this cell's file is the managed one and its
					// player is playing; a managed but paused file, or any other file, shows the
					// play icon.
					if (JulietAudioManager.isThisAudioBeingManaged(filepath)) {
						MediaPlayer mediaPlayer = JulietAudioManager.getCurrentMediaPlayer();
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        	holder.playView.setImageResource(R.drawable.moments_audio_pause_button);
                        } else {
                        	holder.playView.setImageResource(R.drawable.moments_audio_play_button);
						}

					} else {
						holder.playView.setImageResource(R.drawable.moments_audio_play_button);					
					}

                } else {

                    // Every item that is not a video or audio media event is drawn as an image,
                    // including items of other event types.
                    holder.type = "image";

                    holder.playView.setVisibility(View.INVISIBLE);
                    holder.lengthView.setVisibility(View.INVISIBLE);
                    String itemId = holder.itemId;
                    Picasso.with(getSupportActivity())
                        .load(MediaHelper.getFileUriForItemId(getSupportActivity(), itemId, MediaHelper.IMAGE))
                        .resize(cellWidth, cellWidth, true)
                        .centerCrop()
                        .into(imageView, imageLoadingErrorCallback);
                    
                }
                
                // Tagged last so that the click listener reads the type and item id set on this
                // pass.
                view.setTag(holder);
            }

            return (view);
        }

        @Override
        public Object getItem(int position) {
            return (items!=null? items.get(position):null);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so the long id handed to the click listeners is the
            // position again.
            return (position);
        }

        @Override
        public int getCount() {
            return (items!=null? items.size():0);
        }
    }
    
    public class MomentsActionCallback implements ActionMode.Callback  {
    	
    	/**
    	 * When true, ending the mode clears the selection; share sets it false so the selection
    	 * stays drawn while the sheet is open, and it is reset to true after every destroy.
    	 */
    	public boolean shouldDeselect = true;
    	
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.moments_edit_menu, menu);
            // The title starts at zero selected; a long press updates it right away through
            // onItemCheckedStateChanged.
            mode.setTitle(getSupportActivity().getResources().getString(R.string.moments_selected_multi, 0));
            
            return (true);
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return (true);
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
            switch (item.getItemId()) {
                case R.id.moments_share:
                    Trace.d("Moments", "Trying to share - show action sheet");
                    // With a selection, the item ids of the selected positions are collected in
                    // selection order and handed to the sheet; with none, the selection and grid
                    // are just refreshed.
                    if(selectedIndexes.size() > 0){
                        ArrayList<String> itemsToPost = new ArrayList<String>();
                        
                        for (int i = 0; i < selectedIndexes.size(); i ++) {
                            Object obj = gridView.getItemAtPosition(selectedIndexes.get(i));
							if (obj != null && obj instanceof TimelineItem) {
								itemsToPost.add(((TimelineItem)obj).itemId);
							}
						}
                        
                        showActionSheet(itemsToPost);
                        
                        // Set before finish() below, because finish() runs onDestroyActionMode,
                        // which checks this flag.
                        mActionModeCallback.shouldDeselect = false;
                    }
                    else {
                    	selectedIndexes.clear();
                    	adapter.notifyDataSetChanged();
                    }

                    mActionMode.finish();
                    mActionMode = null;
                    
                    break;
                case R.id.moments_save:
                    //Save to Camera Roll / Music
                    if(selectedIndexes.size() > 0){
                        // The array is sized to the selection and filled only with positions that
                        // resolve to a TimelineItem.
                        TimelineItem[] itemsToPost2 = new TimelineItem[selectedIndexes.size()];
                        int counter2 = 0;
                        
                        for (int i = 0; i < selectedIndexes.size(); i ++) {
                            Object obj = gridView.getItemAtPosition(selectedIndexes.get(i));
							if (obj != null && obj instanceof TimelineItem) {
								itemsToPost2[counter2] = (TimelineItem)obj;
								counter2++;
							}
	                        
						}
                        
                        // Each task has its own toast field; every progress update cancels the
                        // previous toast, so only the latest is shown, followed by a completion
                        // toast.
                        AsyncTask<TimelineItem, Integer, Void> saveTask = new AsyncTask<TimelineItem, Integer, Void>() {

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
								currentToast = Toast.makeText(getSupportActivity(), getSupportActivity().getResources().getString(R.string.moments_saving, values[0], values[1]), Toast.LENGTH_SHORT);
								currentToast.show();
								super.onProgressUpdate(values);
							}

							@Override
							protected Void doInBackground(TimelineItem... arg0) {
								
                                for (int i = 0; i < arg0.length; i ++) {
                                    TimelineItem tItem = arg0[i];
                                    int progress = i + 1;
                                    int max = arg0.length;
                                    // Reports the 1-based index and the total before each item,
                                    // e.g. 1 and 3, then 2 and 3, for three items.
                                    publishProgress(progress, max);
									// Only image, video and audio media events are saved; other
									// items are skipped but still counted in the progress.
									if(("media".equalsIgnoreCase(tItem.eventType)) && ("image".equalsIgnoreCase(tItem.mediaType))){
											MediaHelper.saveImageToGallery(getSupportActivity(), tItem.itemId);
									}
									else if(("media".equalsIgnoreCase(tItem.eventType)) && ("video".equalsIgnoreCase(tItem.mediaType))){
											MediaHelper.saveVideoToGallery(getSupportActivity(), tItem.itemId);
									}
									else if(("media".equalsIgnoreCase(tItem.eventType)) && ("audio".equalsIgnoreCase(tItem.mediaType))){
											MediaHelper.saveAudioToMusic(getSupportActivity(), tItem.itemId);

									}
								}
       
							
							return null;
						}
						};
						
						// The mode is finished and the selection cleared right after this without
						// waiting, since the task works only on the array it was given.
						saveTask.execute(itemsToPost2);
                    }
                    
                    mActionMode.finish();
                    mActionMode = null;
                    selectedIndexes.clear();
                    adapter.notifyDataSetChanged();
                    
                    break;
                    
                case R.id.moments_delete:
                    // Collects the selected items the same way as save, then deletes them one by
                    // one in the background.
                    if(selectedIndexes.size() > 0){
                        TimelineItem[] itemsToPost3 = new TimelineItem[selectedIndexes.size()];
                        int counter3 = 0;
                        
                        for (int i = 0; i < selectedIndexes.size(); i ++) {
                            Object obj = gridView.getItemAtPosition(selectedIndexes.get(i));
							if (obj != null && obj instanceof TimelineItem) {
								itemsToPost3[counter3] = (TimelineItem)obj;
		                        counter3++;
							}
						}
                        
                        AsyncTask<TimelineItem, Integer, Void> deleteTask = new AsyncTask<TimelineItem, Integer, Void>() {

                        	Toast currentToast = null;
                        	
                        	@Override
                        	protected void onPostExecute(Void result) {
                        		super.onPostExecute(result);
                        		if (currentToast != null) {
									currentToast.cancel();
								}
                        		currentToast = Toast.makeText(getSupportActivity(), R.string.moments_deleting_complete, Toast.LENGTH_SHORT);
								currentToast.show();
								
								// Reloads the grid once all deletions have run, so the deleted
								// cells disappear.
								updateMoments(false);
								
                        	}
                        	
							@Override
							protected void onProgressUpdate(Integer... values) {
								if (currentToast != null) {
									currentToast.cancel();
								}
								currentToast = Toast.makeText(getSupportActivity(), getSupportActivity().getResources().getString(R.string.moments_deleting, values[0], values[1]), Toast.LENGTH_SHORT);
								currentToast.show();
								super.onProgressUpdate(values);
							}

							@Override
							protected Void doInBackground(TimelineItem... arg0) {
								
                                for (int i = 0; i < arg0.length; i ++) {
                                    TimelineItem tItem = arg0[i];
                                    int progress = i + 1;
                                    int max = arg0.length;
                                    
                                    publishProgress(progress, max);
                                    
                                    // Stop playback if the audio note being deleted is currently managed
                                    if(("media".equalsIgnoreCase(tItem.eventType)) && ("audio".equalsIgnoreCase(tItem.mediaType))) {
                                        File filesDir = getSupportActivity().getFilesDir();
                                		if (filesDir != null) {
                                			final String filepath = new StringBuilder(filesDir.getAbsolutePath()).append(File.separator).append(tItem.itemId).toString();
                                			if (JulietAudioManager.isThisAudioBeingManaged(filepath)) {
                                				JulietAudioManager.reset();
                                			}
                                		}
                                    }
                                    JulietUtilities.deleteEvent(getSupportActivity(), tItem);

								
							}
							
							
							return null;
						}
						};
						
						deleteTask.execute(itemsToPost3);
                        
                    }
                    
                    mActionMode.finish();
                    mActionMode = null;
                    selectedIndexes.clear();
                    adapter.notifyDataSetChanged();
                    
                    break;
                    
                default:
                	 Trace.d("Moments", "Unknown action "+item);
                	break;
            }
            
            return (true);
        }
        
        /**
         * Runs when finish() is called or the user dismisses the mode; it also clears mActionMode
         * so taps open items again.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
        	if (shouldDeselect) {
            	selectedIndexes.clear();
            	adapter.notifyDataSetChanged();
        	}
        	shouldDeselect = true;
        	mActionMode = null;
        }
        
        /**
         * Toggles one position. indexOf plus remove(int) removes by value: with [5, 2] selected,
         * tapping 2 finds index 1 and removes it, whereas remove(2) would treat 2 as an index and
         * fail.
         */
        public void onItemCheckedStateChanged(ActionMode mode, final int position, final long id) {
    	if(selectedIndexes.contains(position))
    	{
    		int indexToRemove = selectedIndexes.indexOf(position);
    		selectedIndexes.remove(indexToRemove);
    	}
    	else
    	{
    		selectedIndexes.add(position);
    	}
    	
    	// The title is set only while a mode is active; a count of 1 uses the single-item string,
    	// and every other count, 0 included, uses the formatted count.
    	if (mActionMode != null) 
    	{
    		int checkedCount = selectedIndexes.size();

    		switch(checkedCount){
                case 1:
                    mode.setTitle(R.string.moments_selected_single);
                    break;
                default:
                    mode.setTitle(getSupportActivity().getResources().getString(R.string.moments_selected_multi, checkedCount));
                    break;
    		}
    	}
    	
    	// Redraws the grid so the selection shadows match the updated positions.
    	adapter.notifyDataSetChanged();
    		
    	}
    }

    private class JulietBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // A timeline update reloads the whole list; any other registered action is checked for
            // an ITEM_UPDATED "action" extra and only redraws the cells.
            if ("com.mivefen.juliet.action.TIMELINE_UPDATED".equalsIgnoreCase(action)) {
                Trace.d(TAG, "Refresh moments");
                updateMoments(true);
            }
            else if (extras.getInt("action") == JulietConfig.ITEM_UPDATED) {
                Trace.d(TAG, "Item updated");
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



	/**
	 * Every sheet outcome hides the sheet, which also restores the action bar and clears the
	 * selection kept during share.
	 */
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
		// After a delete from the sheet the grid is reloaded through runOnUiThread, once
		// hideActionSheet has already cleared the sheet field.
		GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				updateMoments(false);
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

}
