package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.model.DataItem;
import com.mivefen.juliet.core.model.TodoItem;
import com.mivefen.juliet.core.model.TodoListItem;
import com.mivefen.juliet.core.model.User;

import java.util.ArrayList;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;

/**
 * The shared to-do lists. A tap opens a list through the delegate, the menu creates one and a
 * long press deletes one with its items. Changes are stored locally at once and synced in the
 * background.
 */
public class TodosMasterListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final int MENU_NEW_LIST = 1;

	public interface Delegate {
		public void todosMasterDidSelectList(String listID);
	}

	private Delegate delegate;
	private User user;
	private Romeo romeo;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A private copy, so adapter positions stay fixed while the user's lists change elsewhere;
	 * only refresh changes it.
	 */
	private final Vector<TodoListItem> todoListItems = new Vector<TodoListItem>();
	private TodosMasterAdapter adapter;

	/**
	 * Registered only between onResume and onPause.
	 */
	private final BroadcastReceiver sharedDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * One shared instance is queued for every sync request.
	 */
	private final GrandCentralDispatch.Dispatchable syncDispatchable = new GrandCentralDispatch.Dispatchable() {
		@Override
		public void run() {
			romeo.syncData(Romeo.SHARED_DATA);
		}
	};

	public TodosMasterListFragment() {
		super();
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// These fields are set here, before onResume's refresh uses them.
		user = User.getInstance(getSupportActivity());
		romeo = Romeo.getInstance(getSupportActivity());
		localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());

		ListView listView = new ListView(getSupportActivity());
		adapter = new TodosMasterAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		localBroadcastManager.registerReceiver(sharedDataReceiver, new IntentFilter(Romeo.ACTION_SHARED_DATA_UPDATED));
		// Updates sent while paused were missed, so the rows are rebuilt and a sync is started.
		refresh();
		GrandCentralDispatch.runInBackgroundLow(syncDispatchable);
	}

	@Override
	public void onPause() {
		super.onPause();
		localBroadcastManager.unregisterReceiver(sharedDataReceiver);
	}

	/**
	 * Nothing here consumes Back.
	 */
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first leaves "new list" as the only item, whatever else had been added to the
		// menu.
		menu.clear();
		menu.add(Menu.NONE, MENU_NEW_LIST, Menu.NONE, R.string.todo_new_list)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_NEW_LIST) {
			openNewListDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a delegate a tap does nothing.
		if (delegate != null) {
			delegate.todosMasterDidSelectList(todoListItems.get(position).id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The list is taken at press time, so a refresh before confirmation still deletes the list
		// that was pressed.
		final TodoListItem todoListItem = todoListItems.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		builder.setTitle(todoListItem.title);
		builder.setMessage(R.string.todo_list_delete_confirmation);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteList(todoListItem);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
		// Returning true consumes the long press, so no item click follows.
		return true;
	}

	private void refresh() {
		todoListItems.clear();
		// Copied while holding the shared list's lock, so the copy is never taken mid-change by a
		// writer that locks it.
		synchronized (user.todoListItems) {
			todoListItems.addAll(user.todoListItems);
		}
		adapter.notifyDataSetChanged();
	}

	private void openNewListDialog() {
		final EditText editText = new EditText(getSupportActivity());
		editText.setHint(R.string.todo_new_list_hint);
		editText.setSingleLine(true);
		// Titles are capped at 256 characters.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });

		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
		builder.setTitle(R.string.todo_new_list);
		builder.setView(editText);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The title is trimmed; an empty result closes the dialog without creating a list.
				String title = editText.getText().toString().trim();
				if (!TextUtils.isEmpty(title)) {
					TodoListItem todoListItem = new TodoListItem();
					todoListItem.title = title;
					romeo.createDataItemLocally(Romeo.SHARED_DATA, todoListItem);
					refresh();
					GrandCentralDispatch.runInBackgroundLow(syncDispatchable);
					Analytics.logEvent("LISTS_NEW_LIST");
					// After saving, the new list opens through the delegate with the id it has
					// once stored.
					if (delegate != null) {
						delegate.todosMasterDidSelectList(todoListItem.id);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * The list's items go with it, so the partner's copy is emptied too.
	 */
	private void deleteList(TodoListItem todoListItem) {
		ArrayList<DataItem> items = new ArrayList<DataItem>();
		// Item-to-list ids are compared without regard to case, as in getView.
		synchronized (user.todoItems) {
			for (TodoItem todoItem : user.todoItems) {
				if (todoListItem.id.equalsIgnoreCase(todoItem.todoListId)) {
					items.add(todoItem);
				}
			}
		}
		// The list is added after its items, so all of them are deleted in one call.
		items.add(todoListItem);
		romeo.deleteDataItemsLocally(Romeo.SHARED_DATA, items);
		refresh();
		GrandCentralDispatch.runInBackgroundLow(syncDispatchable);
		Analytics.logEvent("LISTS_DELETE_LIST");
	}

	private class TodosMasterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return todoListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return todoListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// simple_list_item_2 supplies text1 and text2; recycled rows are reused as they
				// are.
				convertView = View.inflate(getSupportActivity(), android.R.layout.simple_list_item_2, null);
			}
			TodoListItem todoListItem = todoListItems.get(position);
			// Counts the list's items that nobody has completed yet.
			int open = 0;
			// Every row scans all of the user's items, so the work grows with the number of lists
			// times the number of items. With three items in the list and one completed, the
			// subtitle shows 2.
			synchronized (user.todoItems) {
				for (TodoItem todoItem : user.todoItems) {
					if (todoListItem.id.equalsIgnoreCase(todoItem.todoListId) && todoItem.completedBy == null) {
						open++;
					}
				}
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.text1);
			title.setText(todoListItem.title);
			title.setTextColor(getResources().getColorStateList(R.color.text_todo_master_title));
			TextView subtitle = (TextView) convertView.findViewById(android.R.id.text2);
			subtitle.setText(getString(R.string.todo_list_open_items, open));
			subtitle.setTextColor(getResources().getColorStateList(R.color.text_todo_master_subtitle));
			return convertView;
		}
	}
}
