package com.mivefen.juliet;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.mivefen.juliet.core.model.DataItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.ListView;

/**
* A BaseAdapter that automatically animates the change of content in notifyDataSetChanged.
* Updated and new items are partially faded in, after a delay for removed items.
*/
public abstract class AnimatedBaseAdapter extends BaseAdapter {

	/**
	 * Snapshot of the items from the previous notifyDataSetChanged call. It is null before the
	 * first call and after a failed clone, and either case skips animation.
	 */
	private ArrayList<DataItem> oldDataItems;
	private ArrayList<DataItem> newDataItems;
	
	private ListView listView;
	
	public AnimatedBaseAdapter(ListView _listView) {
		listView = _listView;
	}
	
	@Override
	public abstract int getCount();

	@Override
	public abstract Object getItem(int i);

	@Override
	public abstract long getItemId(int i);

	@Override
	public abstract View getView(int i, View view, ViewGroup viewGroup);

	
	@Override
    public void notifyDataSetChanged() {
	
		// process data items
		int count = getCount();
		// Items are cloned so later edits to the backing data cannot change this snapshot, which
		// the equals-based diff depends on. A non-DataItem or a failed clone drops the whole
		// snapshot.
		newDataItems = new ArrayList<DataItem>(count);
		for (int a = 0; a < count; a++) {
			try {
				DataItem item = (DataItem) getItem(a);
				newDataItems.add((DataItem) item.clone());
			} catch (Exception e) {
				newDataItems = null;
				break;
			}	
		}
		
		if (oldDataItems == null || newDataItems == null) {
		
			super.notifyDataSetChanged();
	
		} else {
		
			// remember which element has focus, if any
			int headerIndex = -1; // if header view has focus, this is its index
			int footerIndex = -1; // -"- footer -"-
			String dataId = null; // if a sub view of data view has focus, this is related data id
			int normalIndex = -1; // -"- data object -"-
			int focusedViewId = -1; // id of the focused view
			for (int a = 0; a < listView.getChildCount(); a++) {
			
				View row = listView.getChildAt(a);
				View focused = row.findFocus();
				if (focused == null) {
					continue;
				}
				
				// convert list index to data index
				int index = listView.getPositionForView(row);
				int headers = listView.getHeaderViewsCount();
				int footers = listView.getFooterViewsCount();
				
				if (index < headers) {
					headerIndex = index;
				} else if (index >= headers + listView.getCount() - headers - footers) {
					footerIndex = index;
				} else {
					// The list still shows the old data, so the position maps into oldDataItems.
					dataId = oldDataItems.get(index - headers).id;
				}
				
				focusedViewId = focused.getId();
				// Focus is cleared before the refresh and put back on the same data item's row
				// afterwards.
				focused.clearFocus();
				break;
			}
		
			// map new data array by id
			HashMap<String, DataItem> newDataMapById = new HashMap<String, DataItem>(newDataItems.size());
			for (int a = 0; a < newDataItems.size(); a++) {
				DataItem item = newDataItems.get(a);
				newDataMapById.put(item.id, item);
				
				// remember the new index of the focused data item
				if (item.id.equalsIgnoreCase(dataId)) {
					normalIndex = a;
				}
			}
			
			// Starts as every new item. The removals below leave only items whose id did not exist
			// before.
			ArrayList<DataItem> created = new ArrayList<DataItem>(newDataItems);
			ArrayList<DataItem> updated = new ArrayList<DataItem>();
			ArrayList<DataItem> deleted = new ArrayList<DataItem>();
			
			// determine new, updated and deleted items
			for (int a = 0; a < oldDataItems.size(); a++) {
				DataItem oldItem = oldDataItems.get(a);
				DataItem newItem = newDataMapById.get(oldItem.id);
				
				if (newItem != null) {
				
					// item updated
					if (!newItem.equals(oldItem)) {
						updated.add(newItem);
					}
					
				} else {
				
					// item deleted
					deleted.add(oldItem);
				}
			}
			
			created.removeAll(oldDataItems);
			created.removeAll(updated);
			
			// This runs before the animations are posted, so the delayed runnables see rows for
			// the new data.
			super.notifyDataSetChanged();
			
			// animate
			if ((created.size() > 0) || (updated.size() > 0) || (deleted.size() > 0)) {
			
				// calculate animation delays
				long deletedDuration = 0;
				long partiallyFadeInDuration = 0;
				if (deleted.size() > 0) {
					deletedDuration = AnimationUtils.loadAnimation(listView.getContext(), R.anim.fade_out).getDuration();
				}
				if (updated.size() > 0) {
					partiallyFadeInDuration = AnimationUtils.loadAnimation(listView.getContext(), R.anim.partial_fade_in).getDuration();
				}
				
				final ArrayList<DataItem> postedDataItems = newDataItems;
				
				// schedule partially fade in animation of updated items (delay by fade out animation time)
				listView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						for (int a = 0; a < updated.size(); a++) {
							// Converts a data index into a visible child index. For example, 2
							// headers, item 5 and first visible position 3 give child 4. Rows that
							// are off screen give null and are skipped.
							int index = listView.getHeaderViewsCount() + postedDataItems.indexOf(updated.get(a)) - listView.getFirstVisiblePosition();
							View view = listView.getChildAt(index);
							if (view != null) {
								view.startAnimation(AnimationUtils.loadAnimation(listView.getContext(), R.anim.partial_fade_in));
							}
						}
					}
				}, deletedDuration);
				
				// schedule partially fade in animation of new items (delay by fade out and partially fade in animation times)
				listView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						for (int a = 0; a < created.size(); a++) {
							int index = listView.getHeaderViewsCount() + postedDataItems.indexOf(created.get(a)) - listView.getFirstVisiblePosition();
							View view = listView.getChildAt(index);
							if (view != null) {
								view.startAnimation(AnimationUtils.loadAnimation(listView.getContext(), R.anim.partial_fade_in));
							}
						}
					}
				}, deletedDuration + partiallyFadeInDuration);
			}
			
			// restore focus to former data
			final int _headerIndex = headerIndex;
			final int _footerIndex = footerIndex;
			final int _normalIndex = normalIndex;
			final int _focusedViewId = focusedViewId;
			// Delayed so focus is restored after the refreshed rows are laid out.
			listView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					View focus = null;
					if (_headerIndex >= 0) {
						focus = listView.getChildAt(_headerIndex);
					} else if (_footerIndex >= 0) {
						focus = listView.getChildAt(_footerIndex);
					} else if (_normalIndex >= 0) {
						focus = listView.getChildAt(listView.getHeaderViewsCount() + _normalIndex - listView.getFirstVisiblePosition());
					}
					
					if (focus != null) {
						View sub = null;
						if (focus instanceof ViewGroup) {
							ViewGroup group = (ViewGroup) focus;
							sub = group.findViewById(_focusedViewId);
							// If the previously focused view id is gone from the row, focus moves
							// to the next focusable to the right of its first child.
							if ((sub == null) && (group.getChildCount() > 0)) {
								sub = group.getChildAt(0).focusSearch(View.FOCUS_RIGHT);
							}
						}
						if (sub != null) {
							focus = sub;
						}
						focus.requestFocus();
					}
				}
			}, 20);
		}
		
		// This is stored even when null, so the next call after a failed clone also does a plain
		// refresh.
		oldDataItems = newDataItems;
    }

}
