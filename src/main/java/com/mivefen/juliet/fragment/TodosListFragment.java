package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.AnimatedBaseAdapter;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TodoItem;
import com.mivefen.juliet.core.model.TodoListItem;
import com.mivefen.juliet.core.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;

/**
 * Implements Runnable only so that it can be posted to serverSyncHandler, where run performs the
 * server sync off the UI thread.
 */
public class TodosListFragment extends BaseFragment implements Runnable {
	
    /**
     * Debounce delay in milliseconds. Each edit removes any pending sync and reposts it, so edits
     * at 0 ms and 1500 ms produce a single sync at 3500 ms.
     */
    private static final long SERVER_SYNC_HANDLER_DELAY = 2000;
    /**
     * Key in the default shared preferences. It is read once in onCreateView and rewritten on each
     * toggle in onOptionsItemSelected.
     */
    private static final String HIDE_COMPLETED = "hideCompleted";

    /**
     * Argument keys read from getArguments in onCreateView. The list id must be present, because
     * equalsIgnoreCase is called on it directly.
     */
    public static final String TODO_TABLET_MODE = "tabletMode";
	public static final String TODO_LIST_ID = "todoListId";

	private LocalBroadcastManager localBroadcastManager;
	private LocalBroadcastReceiver localBroadcastReceiver;

    private BadgeManager badgeManager;
    
    private User me;
    private User partner;

    private Romeo romeo;
    /**
     * Bound to the looper of a thread started in onCreateView. Everything posted to it runs one at
     * a time, in order, off the UI thread, until onDestroyView quits that looper.
     */
    private Handler serverSyncHandler;

    private String todoListId;
    private TodoListItem todoListItem;
    
    private Delegate delegate;
    private TodosListAdapter todosAdapter;
	private ListView todosListView;
	private View headerView;
	private EditText newEditText;
    private ImageButton imageStar;

	private Button buttonDelete;
	private Button buttonDone;
	private View buttonLayoutDelete;
	private View editActionBarView;
	
	private boolean inEditMode;
	private boolean hideCompletedTodos;
	
	/**
	 * Rows ticked for deletion in edit mode. editPressed clears it on entry, deletePressed copies
	 * and then clears it, and refreshTodoItems swaps each entry for the current instance.
	 */
	private final Set<TodoItem> todosToDelete = new HashSet<TodoItem>();
	/**
	 * Draft backing the header row. Its star can be toggled before any text is typed, and after
	 * each submit it is replaced by a fresh item that keeps the same star state.
	 */
	private TodoItem newTodoItem;

	private AlertDialog alertDialog;
	private EditText alertDialogEditText;
	private TextView alertDialogTextWarning;
	/**
	 * Set when the edit dialog opens and nulled by the dialog's dismiss listener. refreshTodoItems
	 * compares incoming items against it to warn about remote edits or deletion.
	 */
	private TodoItem itemBeingEdited;

    private boolean tabletMode;

    /**
     * The draft is created here so that the header's star button has an item to toggle as soon as
     * the view exists.
     */
    public TodosListFragment() {
    	super();
    	this.newTodoItem = new TodoItem();
        tabletMode = false;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.todos_list, container, false);

		// Enables onCreateOptionsMenu, which builds either the edit menu or the normal menu
		// depending on inEditMode.
		setHasOptionsMenu(true);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		localBroadcastReceiver = new LocalBroadcastReceiver();

		badgeManager = BadgeManager.getInstance(getSupportActivity());
		me = User.getInstance(getSupportActivity());
		partner = me.other;
		romeo = Romeo.getInstance(getSupportActivity());
		
		// A new background thread is started for every view creation. onDestroyView queues a final
		// sync and then quits its looper.
		HandlerThread serverSyncThread = new HandlerThread("ServerSyncThread");
		serverSyncThread.start();
		serverSyncHandler = new Handler(serverSyncThread.getLooper());

		// Both values must be supplied as fragment arguments; getArguments is dereferenced without
		// a check.
		todoListId = getArguments().getString(TODO_LIST_ID);
		
		tabletMode = getArguments().getBoolean(TODO_TABLET_MODE);
		
		hideCompletedTodos = PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).getBoolean(HIDE_COMPLETED, false);
		
		synchronized (me.todoListItems) {
			Vector<TodoListItem> todoListItems = me.todoListItems;
			for (int i = 0; i < todoListItems.size(); i++) {
				TodoListItem tempItem = todoListItems.get(i);
				if (todoListId.equalsIgnoreCase(tempItem.id)) {
					todoListItem = tempItem;
					break;
				}
			}
		}

		ActionBar actionBar = getSupportActivity().getSupportActionBar();
        if (actionBar != null && todoListItem != null)
        	actionBar.setTitle(todoListItem.title);
		
		// Inflated once and reused. editPressed installs it as the action bar's custom view, in
		// phone layout only.
		editActionBarView = View.inflate(getSupportActivity(), R.layout.actionbar_edit, null);
		
		buttonDone = (Button)editActionBarView.findViewById(R.id.buttonLeft);
		buttonDone.setText(getString(R.string.done).toUpperCase(Locale.getDefault()));
		buttonDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_done, 0, 0, 0);
		editActionBarView.findViewById(R.id.buttonLeftLayout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				donePressed();
			}
		});
		
		buttonDelete = (Button)editActionBarView.findViewById(R.id.buttonRight);
		buttonDelete.setText(getString(R.string.delete).toUpperCase(Locale.getDefault()));
		buttonDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_cancel, 0, 0, 0);
		buttonLayoutDelete = editActionBarView.findViewById(R.id.buttonRightLayout);
		buttonLayoutDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deletePressed();
			}
		});
		
		todosListView = (ListView)view.findViewById(R.id.todo);
		// Falls back to the argument id, so that a draft made while the list is missing still
		// carries the requested list id.
		newTodoItem.todoListId = todoListItem != null ? todoListItem.id : todoListId;
		headerView = inflater.inflate(R.layout.todos_new);
		imageStar = (ImageButton)headerView.findViewById(R.id.imageStar);
		imageStar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the draft changes here; nothing is saved until a title is submitted.
				newTodoItem.isStarred = !newTodoItem.isStarred;
				if (newTodoItem.isStarred) {
					imageStar.setImageResource(R.drawable.star_full);
					imageStar.startAnimation(AnimationUtils.loadAnimation(getSupportActivity(), R.anim.scale_out));
				} else {
					imageStar.setImageResource(R.drawable.star_empty);
				}
			}
		});
		newEditText = (EditText)headerView.findViewById(R.id.text);
		newEditText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Waits 500 ms, then forces the soft keyboard only if BaseActivity reports it
				// closed, so a tap while it is already open does nothing more.
				newEditText.postDelayed(new Runnable() {
					public void run() {
						if (!((BaseActivity)getSupportActivity()).isOnScreenKeyboardOpen()) {
				 			InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(newEditText, InputMethodManager.SHOW_FORCED);
						}
					}
				}, 500);
			}
		});
		newEditText.setOnEditorActionListener(new OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	boolean handled = false;
	        	
	    		// Soft-keyboard actions usually arrive with a null event. keyCode is then 0, and
	    		// only actionId decides.
	    		int keyCode = event != null ? event.getKeyCode() : 0;
	    		
	    		// Any of these IME actions, or a hardware Enter key, counts as submit. Returning
	    		// true consumes it, even when the field is empty.
	    		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
	    		|| actionId == EditorInfo.IME_ACTION_SEND || keyCode == KeyEvent.KEYCODE_ENTER) {
	    			String itemTitle = newEditText.getText().toString();
	    			// An empty submit is treated as "cancel": the keyboard is hidden, focus moves
	    			// to the list and the draft's star is reset.
	    			if (itemTitle == null || itemTitle.length() <= 0) {
						InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(newEditText.getWindowToken(), 0);
						todosListView.requestFocus();
						newTodoItem.isStarred = false;
						imageStar.setImageResource(R.drawable.star_empty);
					} else if (itemTitle != null) {
                        // New Todo Item
                        newTodoItem.title = newEditText.getText().toString();

                        // Swaps in a new draft before inserting the old one, so that the next
                        // title starts clean but with the same star state.
                        TodoItem itemToBeSubmitted = newTodoItem;

                        newTodoItem = new TodoItem();
                        newTodoItem.todoListId = todoListItem != null ? todoListItem.id : todoListId;
                        newTodoItem.isStarred = itemToBeSubmitted.isStarred;

                        synchronized (todosAdapter) {
                            Vector<TodoItem> todoItems = todosAdapter.getTodoItems();
                            // A starred item goes to index 0. An unstarred item skips the leading
                            // run of starred, uncompleted items: [starred, starred, plain] gives
                            // 2, and [starred, starred-completed, plain] gives 1.
                            int positionToAddTodoItem = 0;
                            if (!itemToBeSubmitted.isStarred) {
                                for (; positionToAddTodoItem < todoItems.size(); positionToAddTodoItem++)
                                    if (!todoItems.get(positionToAddTodoItem).isStarred || todoItems.get(positionToAddTodoItem).completedBy != null)
                                        break;
                            }

                            // The position was computed over the adapter's display vector and is
                            // applied to the list's id vector. refreshTodoItems reorders by those
                            // ids when it reads them back.
                            todoListItem.getTodoItemIds().add(positionToAddTodoItem, itemToBeSubmitted.id);
                            // Stores the item first and then the list that now references its id,
                            // both locally. The sync comes later, from the debounced run.
                            romeo.createDataItemLocally("sharedData", itemToBeSubmitted);
                            romeo.updateDataItemLocally("sharedData", todoListItem);
                            todosAdapter.refreshTodoItems();
                            // Restarts the 2000 ms debounce, so only the last of several quick
                            // edits triggers syncData.
                            serverSyncHandler.removeCallbacks(TodosListFragment.this);
                            serverSyncHandler.postDelayed(TodosListFragment.this, SERVER_SYNC_HANDLER_DELAY);

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Starred", itemToBeSubmitted.isStarred ? "Yes" : "No");
                            Analytics.logEvent("LIST_NEW_ITEM", params);

                            // The draft was already replaced above, so clearing the field leaves
                            // the header ready for the next entry.
                            newEditText.getText().clear();
                        }
					}
	        		handled = true;
        		}
	        	
	        	return handled;
	        }
	    });
		
		// The header is added before setAdapter. Platforms before KitKat reject addHeaderView once
		// an adapter is set.
		todosListView.addHeaderView(headerView);
		
		// The adapter constructor calls refreshTodoItems, so the rows are filled before the first
		// layout.
		todosAdapter = new TodosListAdapter(todosListView);
		todosListView.setAdapter(todosAdapter);

        getSupportActivity().supportInvalidateOptionsMenu();
		
		// A missing list is logged, and the delegate is told after 100 ms. This fires only if
		// setDelegate was called before the view was created.
		if (todoListItem == null) {
            Analytics.logHandledException(new Exception("TodosListFragment: todoListItem is null for id " + todoListId));
			if (delegate != null) {
				view.postDelayed(new Runnable() {
					public void run() {
						delegate.todosListDidInvalidList();
					}
				}, 100);
			}
		}
		
		return view;
	}

    @Override
	public void onResume() {
		super.onResume();

		// The receiver is registered only while resumed, matching the unregister call in onPause;
		// broadcasts sent while paused are not seen.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
		intentFilter.addAction("com.mivefen.juliet.action.USER_PICTURE_UPDATED");
		localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
        Core.getNotificationManager().clearTodoListNotification(getSupportActivity());
		// Every resume triggers an immediate sync on the background thread, independent of the
		// edit debounce.
		serverSyncHandler.post(this);
		// For an empty list, the new-item field gets focus and the keyboard is toggled 50 ms
		// later, once the window token is available.
		if (todosAdapter.getCount() == 0) {
			newEditText.requestFocus();
			todosListView.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(todosListView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				}
			}, 50);
		}

        Analytics.startTimedEvent("LIST_START");
	}
	
	@Override
	public void onPause() {
		super.onPause();
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(todosListView.getWindowToken(), 0);
        // Cancels any queued mark-as-seen, so rows are only marked seen while the list is on
        // screen.
        GrandCentralDispatch.cancelAllUiThread(markItemsAsSeenDispatchable);

        Analytics.endTimedEvent("LIST_START");
		Analytics.logEvent("LIST_FINISH");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A sync still waiting for its delay runs now, then the looper thread ends.
		final Handler handler = serverSyncHandler;
		// Looper.quit discards queued messages, including delayed ones, so the pending sync is
		// reposted without delay to run ahead of the quit message.
		handler.removeCallbacks(this);
		handler.post(this);
		handler.post(new Runnable() {
			public void run() {
				handler.getLooper().quit();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog also runs its dismiss listener, which nulls the dialog's edit
		// fields and itemBeingEdited.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}
	
	@Override
	public String getTitle() {
		// Returns an empty title while the list is unresolved, rather than null.
		return todoListItem != null ? todoListItem.title : "";
	}
	
	public void donePressed() {
		onBackPressed();
	}
	
	/**
	 * Leaves edit mode, removes the ticked items from both adapter vectors at once, and hands a
	 * copy of the selection to a low-priority background task for deletion through Romeo.
	 */
	public void deletePressed() {
		inEditMode = false;
		setHeaderViewEnabled(true);
        // Only the phone layout replaced the action bar with the custom view. This restores home
        // and title and clears the custom-view bit; in the mask form, only bits inside the mask
        // change.
        if (!tabletMode) {
            ActionBar actionBar = getSupportActivity().getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActivity().supportInvalidateOptionsMenu();
        }
        // Holds the same lock as refreshTodoItems and the row handlers, so that the vectors are
        // not rebuilt mid-removal.
        synchronized (todosAdapter) {
            todosAdapter.getTodoItems().removeAll(todosToDelete);
            todosAdapter.getTodoNotCompletedItems().removeAll(todosToDelete);
            todosAdapter.notifyDataSetChanged();
        }
		final ArrayList<TodoItem> itemsToDelete = new ArrayList<TodoItem>(todosToDelete);
		todosToDelete.clear();
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			public void run() {
				Trace.v(null, "Delete todos thread starting.");
				if (itemsToDelete.size() > 0) {
					Trace.v(null, "Deleting " + itemsToDelete.size() + " todos in a bulk operation.");
					HashMap<String, String> params = new HashMap<String, String>();
                    for (int i = 0; i < itemsToDelete.size(); i++) {
                        params.put("Delete", "Bulk");
                        Analytics.logEvent("LIST_DELETE_ITEM", params);
                    }
					// The set was copied and cleared on the UI thread before dispatching.
					romeo.deleteDataItems("sharedData", itemsToDelete);
				}
				Trace.v(null, "Update todos thread finishing.");
			}
		});
		todosAdapter.notifyDataSetChanged();
	}
	
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	public void setHeaderViewEnabled(boolean enabled) {
		// On API 15 and later the header row is removed and re-added. Older versions keep the
		// header and only disable its text field and star.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (enabled)
				todosListView.addHeaderView(headerView);
			else
				todosListView.removeHeaderView(headerView);
		} else {
			newEditText.setEnabled(enabled);
			imageStar.setEnabled(enabled);
		}
	}
	
	/**
	 * Returns true when it consumed the press by leaving edit mode, and false otherwise, so the
	 * caller can handle back normally.
	 */
	public boolean onBackPressed() {
		if (inEditMode) {
			inEditMode = false;
			setHeaderViewEnabled(true);
            if (!tabletMode) {
                ActionBar actionBar = getSupportActivity().getSupportActionBar();
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setTitle(todoListItem.title);
            }
			getSupportActivity().supportInvalidateOptionsMenu();
			todosAdapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared before inflating, so that each invalidation rebuilds it from the
		// current state alone.
		menu.clear();
		// In edit mode a tablet gets Done/Delete menu items, while a phone gets an empty menu
		// because those buttons live in the custom action bar view.
		if (inEditMode) {
            if (tabletMode)
			    getSupportActivity().getSupportMenuInflater().inflate(R.menu.todo_edit_menu, menu);
		} else {
			getSupportActivity().getSupportMenuInflater().inflate(R.menu.todos_menu, menu);
			MenuItem item = menu.findItem(R.id.todos_edit);
			// The edit item uses a custom action view whose button calls editPressed, the same as
			// selecting the item itself.
			item.setActionView(R.layout.menu_edit);
			View v = item.getActionView();
			if (v != null) {
				Button button = (Button)v.findViewById(R.id.button);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						editPressed();
					}
				});
			}
			
			// If reading the adapter throws, both counts stay 0, which removes both the show/hide
			// item and the edit item below.
			int numTodoItems = 0;
			int numCompletedTodoItems = 0;
			try {
				numTodoItems = todosAdapter.getTodoItems().size();
				numCompletedTodoItems = numTodoItems - todosAdapter.getTodoNotCompletedItems().size();
			} catch (Exception e) {
				
			}
			
			// The toggle appears only when at least one item is completed, and its title names the
			// action the tap will take.
			if (numCompletedTodoItems > 0) {
				MenuItem menuItemHideShow = menu.findItem(R.id.todos_show_hide_competed);
				menuItemHideShow.setTitle(hideCompletedTodos ? R.string.todo_show_completed : R.string.todo_hide_completed);
			} else {
				menu.removeItem(R.id.todos_show_hide_competed);
			}
			
			// Edit is removed when no row would be visible. For example, with completed items
			// hidden and 3 items that are all completed, 3 - 3 = 0 and Edit disappears.
			if (hideCompletedTodos && (numTodoItems - numCompletedTodoItems) == 0
			|| !hideCompletedTodos && numTodoItems == 0) {
				menu.removeItem(R.id.todos_edit);
			}
			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.todos_show_hide_competed:
				hideCompletedTodos = !hideCompletedTodos;
				// commit writes synchronously, so the choice holds even if the process ends soon
				// after.
				PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).edit().putBoolean(HIDE_COMPLETED, hideCompletedTodos).commit();
				todosAdapter.notifyDataSetChanged();
				// Give the adapter a chance to update before we re-invalidate
				new Handler().postDelayed(new Runnable() {
					public void run() {
						getSupportActivity().supportInvalidateOptionsMenu();
					}
				}, 100);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Hidden", hideCompletedTodos ? "Yes" : "No");
                Analytics.logEvent("LIST_HIDE_COMPLETED_ITEMS", params);

				return true;
			case R.id.todos_edit:
				editPressed();
				return true;
			case R.id.todo_edit_done:
				donePressed();
				return true;
			case R.id.todo_edit_delete:
				deletePressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Toggles edit mode. Entering it clears earlier selections and disables Delete until a row is
	 * ticked; leaving it goes through onBackPressed.
	 */
	public void editPressed() {
		if (inEditMode) {
			onBackPressed();
		} else {
			inEditMode = true;
			setHeaderViewEnabled(false);
			todosToDelete.clear();
			buttonDelete.setText(getString(R.string.delete).toUpperCase(Locale.getDefault()));
			buttonLayoutDelete.setEnabled(false);
			buttonDelete.setEnabled(false);
            if (!tabletMode) {
                ActionBar actionBar = getSupportActivity().getSupportActionBar();
                // Shows only the custom edit view. Home and title are hidden because they sit
                // inside the mask but not in the options.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(editActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getSupportActivity().supportInvalidateOptionsMenu();
            }
			todosAdapter.notifyDataSetChanged();
		}

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Editing", inEditMode ? "Yes" : "No");
        Analytics.logEvent("LIST_EDIT", params);
	}

    /**
     * Called when the list cannot be resolved: 100 ms after view creation, or during a refresh
     * once the list has disappeared.
     */
    public interface Delegate {
		public void todosListDidInvalidList();
	}

    private static final class Holder {
		View background;
        View layout;
		TextView text;
		ImageView leftImageBackground;
		ImageView leftImage;
		ImageView rightImage;
		Button leftButton;
		Button rightButton;
		TodoItem todoItem;
	}
	
	private class TodosListAdapter extends AnimatedBaseAdapter {
		private Vector<TodoItem> todoItems;
		private Vector<TodoItem> todoNotCompletedItems;
		private OnClickListener itemOnClickListener;
		
		public TodosListAdapter(ListView listView) {
			super(listView);
			todoItems = new Vector<TodoItem>();
			todoNotCompletedItems = new Vector<TodoItem>();
			refreshTodoItems();
			// One listener is shared by all rows. It reads the row's item from the Holder tag, so
			// recycled rows open the item they currently show.
			itemOnClickListener = new OnClickListener() {
				public void onClick(View v) {
					Holder holder = (Holder)v.getTag();
					openEditItemDialog(holder.todoItem);
				}
			};
		}
		
		/**
		 * Synchronized on the adapter, the same lock the new-item, delete, save and row handlers
		 * take, so the vectors are never rebuilt during one of those edits.
		 */
		public synchronized void refreshTodoItems() {
			// First update the TodoListItem
			boolean todoListFound = false;
			synchronized (me.todoListItems) {
				Vector<TodoListItem> todoListItems = me.todoListItems;
				for (int i = 0; i < todoListItems.size(); i++) {
					TodoListItem tempItem = todoListItems.get(i);
					if (todoListId.equalsIgnoreCase(tempItem.id)) {
						todoListItem = tempItem;
						todoListFound = true;
						break;
					}
				}
			}

            if (todoListFound) {
				String todoListItemId = todoListItem.id;
				Vector<String> todoListTodoItemIds = todoListItem.getTodoItemIds();
				
				HashMap<String, TodoItem> todoItemsMap = new HashMap<String, TodoItem>(todoListTodoItemIds.size());
				// Stays true only when itemBeingEdited is set but was not found among this list's
				// items; further down, that case is treated as a remote deletion.
				boolean todoItemIsInList = true;
				String itemBeingEditedId = itemBeingEdited != null ? itemBeingEdited.id : null;
				boolean itemBeingEditedChangedRemotely = false;
				Vector<TodoItem> myTodoItems = (Vector<TodoItem>)me.todoItems.clone();
				// First pull the items out and throw them into a map
				// We're doing this as an optimization, rather than doing lookups by id
				for (int i = 0; i < myTodoItems.size(); i++) {
					TodoItem todoItem = myTodoItems.get(i);
					if (todoListItemId.equalsIgnoreCase(todoItem.todoListId)) {
						todoItemsMap.put(todoItem.id, todoItem);
						
						// If we're editing an item, monitor to see if it has been updated remotely
						if (itemBeingEditedId != null && todoItem.id.equalsIgnoreCase(itemBeingEditedId)) {
							itemBeingEditedId = null;
							todoItemIsInList = false;
							// Counts as a remote change only if the incoming copy is newer and its
							// title differs, ignoring case. The dialog then tracks the newer
							// instance.
							if (todoItem.updatedAt > itemBeingEdited.updatedAt && !todoItem.title.equalsIgnoreCase(itemBeingEdited.title)) {
								itemBeingEdited = todoItem;
								itemBeingEditedChangedRemotely = true;
							}
						}
					}
				}

                if (itemBeingEdited != null && itemBeingEditedChangedRemotely) {
					User user = itemBeingEdited.updatedBy.equalsIgnoreCase(me.userUUID) ? me : partner;
					alertDialogTextWarning.setText(Html.fromHtml(getString(R.string.todo_remote_updated, user.name, itemBeingEdited.title, user.name)));
                    alertDialogTextWarning.setVisibility(View.VISIBLE);
                }

				// For a deleted item, editing is disabled, the warning names whoever last updated
				// the list, Save is relabelled OK and Cancel is hidden.
				if (itemBeingEdited != null && todoItemIsInList) {
					User user = todoListItem.updatedBy.equalsIgnoreCase(me.userUUID) ? me : partner;
					alertDialogEditText.setEnabled(false);
					alertDialogTextWarning.setText(getString(R.string.todo_remote_deleted, user.name));
                    alertDialogTextWarning.setVisibility(View.VISIBLE);

                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.ok);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

                    try {
						InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(alertDialogEditText.getWindowToken(), 0);
					} catch (Exception e) {
					}
				}
				
				// Next we check to see if we're in edit mode
				// If we are, we need to refresh all the items selected for delete
				if (inEditMode) {
					// Rebuilds the selection with current instances from the map. Entries whose
					// item is gone, or whose fresh copy is not equal to the old one, are dropped.
					HashSet<TodoItem> todosToDelete1 = new HashSet<TodoItem>(todosToDelete.size());
					Iterator<TodoItem> iterator = todosToDelete.iterator();
					while (iterator.hasNext()) {
						TodoItem todoItem = iterator.next();
						TodoItem refreshedTodoItem = todoItemsMap.get(todoItem.id);
						if (refreshedTodoItem != null && refreshedTodoItem.equals(todoItem)) {
							todosToDelete1.add(refreshedTodoItem);
						}
					}
					todosToDelete.clear();
					todosToDelete.addAll(todosToDelete1);
					
					// With 2 items ticked the format argument is " (2)", and with none it is "".
					// The result is upper-cased, and Delete is enabled only above zero.
					buttonDelete.setText(getString(R.string.todo_button_delete, todosToDelete.size() > 0 ? " (" + todosToDelete.size() + ")" : "").toUpperCase(Locale.getDefault()));
					buttonLayoutDelete.setEnabled(todosToDelete.size() > 0);
					buttonDelete.setEnabled(buttonLayoutDelete.isEnabled());
				}
				
				// Now we can pull things back into our local variables in a logical order
				Vector<TodoItem> newTodoItems1 = new Vector<TodoItem>(todoItemsMap.size());
				Vector<TodoItem> newTodoItems2 = new Vector<TodoItem>(todoItemsMap.size());
				TodoItem todoItem;
				
				// Walks the ids in list order, taking each item out of the map, so each of the two
				// blocks keeps the id order and map-less ids are skipped.
				for (int i = 0; i < todoListTodoItemIds.size(); i++) {
					todoItem = todoItemsMap.remove(todoListTodoItemIds.get(i));
					if (todoItem != null) {
						if (todoItem.completedBy == null) {
							newTodoItems1.add(todoItem);
						} else {
							newTodoItems2.add(todoItem);
						}
					}
				}
				
				// Lastly, we need to copy over the remaining items since this could happen
				ArrayList<TodoItem> todoItemsList = new ArrayList<TodoItem>(todoItemsMap.values());
				for (int i = 0; i < todoItemsList.size(); i++) {
					todoItem = todoItemsList.get(i);
					if (todoItem != null) {
						if (todoItem.completedBy == null) {
							newTodoItems1.add(todoItem);
						} else {
							newTodoItems2.add(todoItem);
						}
					}
				}
				
				todoItems = new Vector<TodoItem>(todoItemsMap.size());
				todoItems.addAll(newTodoItems1);
				todoItems.addAll(newTodoItems2);
				
				// The ids are out of sync with the items, so rebuild them
				if (todoItems.size() != todoListTodoItemIds.size()) {
					Log.v(null, "Number of items in the list: " + todoItems.size() + " number of ids in the list: " + todoListTodoItemIds.size());
					todoListTodoItemIds.removeAllElements();
					for (int i = 0; i < todoItems.size(); i++) {
						todoListTodoItemIds.add(todoItems.get(i).id);
					}
				}
				// Store a copy of the not completed ones in another variable as well
				todoNotCompletedItems = newTodoItems1;
				
				getSupportActivity().supportInvalidateOptionsMenu();
	
				// We were editing a todo list, and now we don't have any todo items left
				// Time to leave edit mode
				boolean exitEditMode = inEditMode;
				// Leaves edit mode once no row is visible under the current hide setting, so no
				// empty selection screen remains.
				if (exitEditMode) {
					if (hideCompletedTodos && newTodoItems1.size() == 0
					|| !hideCompletedTodos && todoItems.size() == 0) {
						InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(todosListView.getWindowToken(), 0);
						onBackPressed();
					}
				}
				
				notifyDataSetChanged();
			} else {
                // When the list is gone, the delegate is told and the item vectors keep their
                // previous contents.
                Trace.v(null, "Todo list \"" + (todoListItem != null ? todoListItem.title : null) + "\" has been deleted remotely.");
				if (delegate != null)
					delegate.todosListDidInvalidList();
				
			}
		}
		
		/**
		 * Returns the live vectors. Callers that mutate them hold the adapter lock.
		 */
		public Vector<TodoItem> getTodoItems() {
			return todoItems;
		}
		
		public Vector<TodoItem> getTodoNotCompletedItems() {
			return todoNotCompletedItems;
		}
		
		/**
		 * Rows are recycled, so every branch resets enabled state, paint flags, images, padding
		 * and listeners that a previous item may have left set.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(getSupportActivity(), R.layout.todos_item, null);
				holder.background = view.findViewById(R.id.background);
				holder.layout = view;
				holder.layout.setOnClickListener(itemOnClickListener);
				holder.leftImageBackground = (ImageView)view.findViewById(R.id.leftImageBackground);
				holder.leftImage = (ImageView)view.findViewById(R.id.leftImage);
				holder.leftButton = (Button)view.findViewById(R.id.leftButton);
				holder.text = (TextView)view.findViewById(R.id.text);
				holder.rightImage = (ImageView)view.findViewById(R.id.rightImage);
				holder.rightButton = (Button)view.findViewById(R.id.rightButton);
				view.setTag(holder);
			} else {
				holder = (Holder)view.getTag();
			}
			
			// Position indexes the same vector that getCount sized, chosen by hideCompletedTodos.
			final TodoItem todoItem = hideCompletedTodos ? todoNotCompletedItems.get(position) : todoItems.get(position);
			
			holder.text.setText(todoItem.title);
			holder.leftButton.setEnabled(true);
			holder.rightButton.setEnabled(true);
			holder.todoItem = todoItem;
			
			// A disabled row does not fire the shared click listener, so completed items cannot be
			// opened for editing.
			if (todoItem.completedBy != null) {
				holder.layout.setEnabled(false);
				// We've been completed, we need to figure out who to use for the picture
				boolean isOther = true;
				// Shows a placeholder for whoever completed the item (me when the uuid matches,
				// the partner otherwise), then Picasso loads that user's profile picture over it.
				if (todoItem.completedBy.equalsIgnoreCase(me.userUUID)) {
					holder.leftImageBackground.setImageResource(R.drawable.me_default);
					holder.leftImageBackground.setTag(null);
					isOther = false;
				} else {
					holder.leftImageBackground.setImageResource(R.drawable.partner_default);
					holder.leftImageBackground.setTag(null);
				}
				
				User user = isOther ? partner : me;
				if (user != null) {
					Picasso.with(getSupportActivity())
						.load(MediaHelper.getFileUriForUserProfilePicture(getSupportActivity(), user.userID))
						.transform(MediaHelper.getProfilePictureTransformation(getSupportActivity(), user, true))
						.into(holder.leftImageBackground);
				}
				
				holder.leftImage.setImageResource(R.drawable.avatar_checkmark);
				// OR adds the strike-through, and AND-NOT in the other branch removes it, leaving
				// the other paint flags unchanged.
				holder.text.setPaintFlags(holder.text.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
				holder.text.setEnabled(false);
				holder.rightImage.setImageResource(R.drawable.delete);
			} else {
				holder.layout.setEnabled(true);
				holder.leftImageBackground.setImageResource(R.drawable.avatar_blank);
				holder.leftImage.setImageBitmap(null);
				holder.text.setPaintFlags(holder.text.getPaintFlags()&(~Paint.STRIKE_THRU_TEXT_FLAG));
				holder.text.setEnabled(true);
				holder.rightImage.setImageResource(todoItem.isStarred ? R.drawable.star_full : R.drawable.star_empty);
			}
			
			if (inEditMode) {
				final int textViewPadding = 15;
				holder.text.setSingleLine(true);
				holder.text.setPadding(holder.text.getPaddingLeft(), holder.text.getPaddingTop(), textViewPadding, holder.text.getPaddingBottom());
				holder.leftImageBackground.setImageResource(R.drawable.edit_selectradio);
				holder.rightImage.setVisibility(View.GONE);
				final ImageView leftImage = holder.leftImage;
				if (todosToDelete.contains(todoItem)) {
					leftImage.setImageResource(R.drawable.edit_selectradio_checkmark);
				} else {
					leftImage.setImageBitmap(null);
				}
				holder.leftButton.setEnabled(true);
				// A new listener is set on each bind, replacing the one for the row's previous
				// item.
				holder.leftButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (todosToDelete.contains(todoItem)) {
							todosToDelete.remove(todoItem);
							leftImage.setImageBitmap(null);
						} else {
							todosToDelete.add(todoItem);
							leftImage.setImageResource(R.drawable.edit_selectradio_checkmark);
							leftImage.startAnimation(AnimationUtils.loadAnimation(getSupportActivity(), R.anim.scale_out));
						}
						buttonDelete.setText(getString(R.string.todo_button_delete, todosToDelete.size() > 0 ? " (" + todosToDelete.size() + ")" : "").toUpperCase(Locale.getDefault()));
						buttonLayoutDelete.setEnabled(todosToDelete.size() > 0);
						buttonDelete.setEnabled(buttonLayoutDelete.isEnabled());
					}
				});
			} else {
				final int textViewPadding = 0;
				holder.text.setSingleLine(false);
				holder.text.setPadding(holder.text.getPaddingLeft(), holder.text.getPaddingTop(), textViewPadding, holder.text.getPaddingBottom());
				holder.rightImage.setVisibility(View.VISIBLE);
				// Save final copies of some things
				final ImageView leftImageBackground = holder.leftImageBackground;
				final ImageView leftImage = holder.leftImage;
				final Button leftButton = holder.leftButton;
				// Toggles completion under the adapter lock and moves the item to the first
				// completed slot. [A, B, C done]: completing A gives [B, A, C]; then restoring C
				// gives [B, C, A].
				leftButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// Stays disabled until the scale animation ends and re-enables it, so one
						// toggle finishes before another starts.
						holder.leftButton.setEnabled(false);
						synchronized (TodosListAdapter.this) {
							if (todoItem.completedBy == null) {
								todoItem.completedBy = me.userUUID;
								todoItem.completedAt = new Date();

                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Change", "Checked");
                                Analytics.logEvent("LIST_EDIT_ITEM", params);
							} else {
								todoItem.completedBy = null;
								todoItem.completedAt = null;
							}
							
							// Now we have to move the item behind the last not completed one
                            todoListItem.getTodoItemIds().remove(todoItem.id);
							todoItems.remove(todoItem);
							
							int i = 0;
							while (i < todoItems.size()) {
								if (todoItems.get(i).completedBy != null)
									break;
								i++;
							}
							todoListItem.getTodoItemIds().add(i, todoItem.id);
							todoItems.add(i, todoItem);
							
							// Save both local items
							romeo.updateDataItemLocally("sharedData", todoListItem);
							romeo.updateDataItemLocally("sharedData", todoItem);

                            serverSyncHandler.removeCallbacks(TodosListFragment.this);
                            serverSyncHandler.postDelayed(TodosListFragment.this, SERVER_SYNC_HANDLER_DELAY);
						}

                        if (todoItem.completedBy != null) {
                            leftImageBackground.setImageResource(R.drawable.me_default);
                            leftImageBackground.setTag(null);
                            Picasso.with(getSupportActivity())
                                    .load(MediaHelper.getFileUriForUserProfilePicture(getSupportActivity(), me.userID))
                                    .transform(MediaHelper.getProfilePictureTransformation(getSupportActivity(), me, true))
                                    .into(leftImageBackground);
                        } else {
                            leftImage.setImageBitmap(null);
                        }
						
						// The refresh is deferred until the animation ends, so the row moves only
						// after the feedback has played.
						Animation animationScale = AnimationUtils.loadAnimation(getSupportActivity(), R.anim.scale_out);
						animationScale.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationEnd(Animation animation) {
								todosAdapter.refreshTodoItems();
								leftButton.setEnabled(true);
							}
						});

                        leftImageBackground.startAnimation(animationScale);
					}
				});
                final View rowView = view;
				final ImageView rightImage = holder.rightImage;
				// For a completed item, the right button deletes it locally and fades the row out.
				// For an uncompleted item it toggles the star: starring moves the id to the front,
				// and unstarring leaves its position.
				holder.rightButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						view.setEnabled(false);
						synchronized (TodosListAdapter.this) {
							if (todoItem.completedBy != null) {
								todoListItem.getTodoItemIds().remove(todoItem.id);
								romeo.updateDataItemLocally("sharedData", todoListItem);
								romeo.deleteDataItemLocally("sharedData", todoItem);

                                Animation animation = AnimationUtils.loadAnimation(getSupportActivity(), R.anim.fade_out);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation animation) {}
                                    public void onAnimationRepeat(Animation animation) {}
                                    public void onAnimationEnd(Animation animation) {
                                        todosAdapter.refreshTodoItems();
                                    }
                                });
                                rowView.startAnimation(animation);

                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Delete", "Single");
                                Analytics.logEvent("LIST_DELETE_ITEM", params);
							} else {
								todoItem.isStarred = !todoItem.isStarred;
								if (todoItem.isStarred) {
									todoListItem.getTodoItemIds().remove(todoItem.id);
									todoListItem.getTodoItemIds().add(0, todoItem.id);
								}
								romeo.updateDataItemLocally("sharedData", todoListItem);
								romeo.updateDataItemLocally("sharedData", todoItem);

                                if (todoItem.isStarred) {
                                    rightImage.setImageResource(R.drawable.star_full);
                                    Animation animationScale = AnimationUtils.loadAnimation(getSupportActivity(), R.anim.scale_out);
                                    animationScale.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {}
                                        public void onAnimationRepeat(Animation animation) {}
                                        public void onAnimationEnd(Animation animation) {
                                            todosAdapter.refreshTodoItems();
                                        }
                                    });
                                    rightImage.startAnimation(animationScale);

                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("Change", "Starred");
                                    Analytics.logEvent("LIST_EDIT_ITEM", params);
                                } else {
                                    todosAdapter.refreshTodoItems();
                                }
							}
							serverSyncHandler.removeCallbacks(TodosListFragment.this);
							serverSyncHandler.postDelayed(TodosListFragment.this, SERVER_SYNC_HANDLER_DELAY);
						}
					}
				});
			}
            
            // A seen row's highlight is hidden at once. An unseen row's highlight fades in over
            // 400 ms, and each unseen bind restarts a 3000 ms timer, so marking runs 3 s after the
            // last one.
            boolean currentItemIsSeen = badgeManager.isItemSeen(1, todoItem.id);
            ObjectAnimator.ofFloat(holder.background, "alpha", new float[]{currentItemIsSeen ? 0 : 1})
            .setDuration(currentItemIsSeen ? 0 : 400)
            .start();
            
            if (!currentItemIsSeen) {
                GrandCentralDispatch.cancelAllUiThread(markItemsAsSeenDispatchable);
                GrandCentralDispatch.runOnUiThreadDelayed(markItemsAsSeenDispatchable, 3000);
            }
			
			return view;
		}

		@Override
		public int getCount() {
			// Must match the vector getView indexes, or positions would run past the end.
			return hideCompletedTodos ? todoNotCompletedItems.size() : todoItems.size();
		}

		@Override
		public Object getItem(int position) {
			return hideCompletedTodos ? todoNotCompletedItems.get(position) : todoItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids are not stable across refreshes.
			return position;
		}

	}
	
	/**
	 * Walks the visible children, marks each unseen item as seen and fades all of their highlights
	 * out together over 400 ms.
	 */
	private Dispatchable markItemsAsSeenDispatchable = new Dispatchable() {
        public void run() {
            AnimatorSet animatorSet = new AnimatorSet();
            for (int i = 0; i < todosListView.getChildCount(); i++) {
                try {
                    Holder tag = (Holder)todosListView.getChildAt(i).getTag();
                    boolean currentItemIsSeen = badgeManager.isItemSeen(1, tag.todoItem.id);
                    if (!currentItemIsSeen) {
                        badgeManager.setItemSeen(1, tag.todoItem.id, true);
                        animatorSet.playTogether(ObjectAnimator.ofFloat(tag.background, "alpha", new float[]{0}));
                    }
                } catch (Exception e) {
                    // Don't break because of a single row
                }
            }
            animatorSet.setDuration(400).start();
        }
    };
	
	// Local broadcast receiver for shared data and user picture updates
	private class LocalBroadcastReceiver extends BroadcastReceiver {
		/**
		 * A shared-data update rebuilds the vectors. A picture update only rebinds the rows so
		 * that Picasso reloads the avatars.
		 */
		public void onReceive(Context context, Intent intent) {
			if ("com.mivefen.juliet.action.SHARED_DATA_UPDATED".equalsIgnoreCase(intent.getAction())) {
				todosAdapter.refreshTodoItems();
			} else if ("com.mivefen.juliet.action.USER_PICTURE_UPDATED".equalsIgnoreCase(intent.getAction())) {
                todosAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Builds the rename dialog in code. Its edit text and warning fields are shared with
	 * refreshTodoItems, which may write warnings while the dialog is open, and are nulled on
	 * dismiss.
	 */
	private void openEditItemDialog(TodoItem item) {
		itemBeingEdited = item;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSupportActivity());
		alertDialogBuilder.setTitle(R.string.todo_edit);
		
		ScrollView scrollView = new ScrollView(getSupportActivity());
		LinearLayout layout = new LinearLayout(getSupportActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 20 dp to pixels; at density 2.0 the padding is 40 px.
		int padding = (int)(20.0f * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		scrollView.addView(layout);
		
		alertDialogEditText = new EditText(getSupportActivity());
		layout.addView(alertDialogEditText);

        alertDialogTextWarning = new TextView(getSupportActivity());
        alertDialogTextWarning.setTextColor(0xfffa0000);
        alertDialogTextWarning.setPadding(0, padding, 0, 0);
        alertDialogTextWarning.setGravity(Gravity.CENTER_HORIZONTAL);
        alertDialogTextWarning.setVisibility(View.GONE);
        layout.addView(alertDialogTextWarning);
		
		alertDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Saves only a non-empty trimmed title that differs exactly, case included, from
				// the current one. Both the list and the item are stored, then the sync is
				// debounced.
				String title = alertDialogEditText.getText().toString().trim();
				synchronized (todosAdapter) {
					if (!TextUtils.isEmpty(title) && !title.equals(itemBeingEdited.title)) {
						itemBeingEdited.title = title;
						romeo.updateDataItemLocally("sharedData", todoListItem);
						romeo.updateDataItemLocally("sharedData", itemBeingEdited);
						todosAdapter.refreshTodoItems();
						serverSyncHandler.removeCallbacks(TodosListFragment.this);
						serverSyncHandler.postDelayed(TodosListFragment.this, SERVER_SYNC_HANDLER_DELAY);

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Change", "Title");
                        Analytics.logEvent("LIST_EDIT_ITEM", params);
					}
				}
			}
		});
		
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(alertDialogEditText.getWindowToken(), 0);
                } catch (Exception e) {

                }
			}
		});
		
		alertDialogBuilder.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				itemBeingEdited = null;
				alertDialogEditText = null;
                alertDialogTextWarning = null;
			}
		});
		
		alertDialogEditText.setHint(R.string.todo_edit_hint);
		alertDialogEditText.setText(itemBeingEdited.title);
		InputFilter[] filterArray = new InputFilter[1];
		// Limits titles to 256 characters as they are typed.
		filterArray[0] = new InputFilter.LengthFilter(256);
		alertDialogEditText.setFilters(filterArray);
		alertDialogEditText.requestFocus();
		alertDialogEditText.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) {
				// Enables Save for any text at all. A whitespace-only title enables it but is
				// dropped by the trim in the Save handler.
				if (s.length() > 0) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		
		alertDialogBuilder.setView(scrollView);
		
		alertDialog = alertDialogBuilder.create();
		// Outside taps do not dismiss, so the dialog ends only through its buttons or back.
		alertDialog.setCanceledOnTouchOutside(false);
		// Opens with the soft keyboard already shown for the focused field.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	@Override
	public void run() {
		Trace.v(null, "Todos worker thread starting.");
		romeo.syncData("sharedData");
		Trace.v(null, "Todos worker thread finishing.");
	}
	
}
