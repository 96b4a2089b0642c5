/*
 * Shows one item from the user's list of date items, or a new one, as a form of title, date, time,
 * repeat choice, note and a list of reminders counted in minutes before the date. onCreateView
 * finds the item from the arguments, copies its start date and reminders into the fields date and
 * reminders, and fills the views. After that, the picker callbacks, the repeat spinner and the
 * reminder rows change only those fields and views. donePressed checks the title and a past date,
 * logs each changed property, writes the fields back into the item and hands the create or update
 * to GrandCentralDispatch before telling the delegate. onResume and onPause pair the local
 * broadcast registration, through which user updates refresh the title of birthday and anniversary
 * items.
 */
package com.mivefen.juliet.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietDateDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.app.TimePickerDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.TimePicker;

/**
 * Implements the click, date-set and time-set callbacks itself. The date and time views and the
 * delete button all go to onClick, and the picker dialogs it opens call back into onDateSet and
 * onTimeSet.
 */
public class DateFragment extends BaseFragment implements
		View.OnClickListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Argument keys read in onCreateView. The id, when present, replaces the index entirely: if no
	 * item matches it, the form opens as a new date. Tablet mode moves cancel and done from a
	 * custom action bar into the options menu.
	 */
	public static final String DATE_INDEX = "dateIndex";
	public static final String DATE_ID = "dateId";
	public static final String DATE_TABLET_MODE = "tabletMode";

	/**
	 * Indexed by the position chosen in a reminder row's spinner, which is filled from the
	 * reminders_values resource, so both lists are read in the same order. For example, position 3
	 * gives 1440 minutes, one day. getReminderIndexes maps the other way.
	 */
	private final int[] reminderIntValues = new int[] {
			0,
			60,
			120,
			60 * 24,
			60 * 24 * 2,
			60 * 24 * 7,
			60 * 24 * 7 * 2,
			60 * 24 * 30
			};
	
	/**
	 * Used for a yearly item that has no reminders of its own, and whenever the repeat spinner
	 * switches to yearly: 1440 and 10080 minutes.
	 */
	private static final int[] DEFAULT_REMINDERS_YEARLY_EVENT = new int[] {
		60 * 24, 	// one day before
		60 * 24 * 7 // one week before
		};
	
	/**
	 * Used for a one-time item that has no reminders, and whenever the repeat spinner switches
	 * back to one-time.
	 */
	private static final int[] DEFAULT_REMINDERS_ONE_TIME_EVENT = new int[] {
		 60 * 24 	// one day before
		};
	
	private ListView remindersListView;
	private DateDetailsAdapter remindersAdapter;
	private Button deleteButton;
	private EditText editTextTitle;
	
	private Spinner spinnerRepeatDate;
	
	private TextView textViewDate;
	private TextView textViewTime;
	private EditText editTextNote;
	private JulietDateDelegate delegate;
	private User user;
	private Romeo romeo;
	private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Working copy of the item's reminders in minutes, written back to dateItem only in
	 * donePressed. Adding, deleting and a repeat change replace the array, while a spinner choice
	 * changes it in place.
	 */
	private int[] reminders;
	/**
	 * The date being edited. onCreateView always sets it before returning, and the pickers and the
	 * repeat spinner rebuild it through a GregorianCalendar.
	 */
	private Date date;
	/**
	 * Position in the repeat spinner: 1 means yearly and 0 one-time. donePressed turns 1 into
	 * repeat "year" and any other value into null.
	 */
	private volatile int repeatDateSelected;
	/**
	 * Set only by the pickers and cleared by the continue button. A loaded date that is already
	 * past therefore raises no warning in donePressed until the user picks a date or time.
	 */
	private boolean isDateInThePast = false;
	private DateItem dateItem;
	/**
	 * Chooses between create and update when saving. It is cleared inside the dispatched work
	 * after a save, so a second save of the same item updates it.
	 */
	private volatile boolean isNewDate;
	/**
	 * Upper bound for the date picker, set only for birthday items (13 years before now) and
	 * anniversary items (now); zero means no bound.
	 */
	private long maxDateMillis;

	// arguments
	private int dateIndex = -1;
	private boolean tabletMode = false;

	/**
	 * True while getView binds a reminder row, so RemindersItemSelectionListener does not treat
	 * the selection made during binding as a user change.
	 */
	private boolean isRemindersViewCreating;
	
	/**
	 * Order matters here. reminders is filled before the first notifyDataSetChanged, and date and
	 * repeatDateSelected are settled before spinnerRepeatDate.setSelection, whose listener reads
	 * both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.date, container, false);
		setHasOptionsMenu(true);
		// The receiver is created here but registered only between onResume and onPause.
		localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		broadcastReceiver = new DateBroadcastReceiver();

		// obtain dateId argument
		String dateID = null;
		Bundle args = getArguments();
		// Reset so that, without the argument, the form falls through to a new date.
		dateIndex = -1;
		if (args != null && args.containsKey(DATE_INDEX)) {
			dateIndex = args.getInt(DATE_INDEX);
		}
		if (args != null && args.containsKey(DATE_ID)) {
			dateID = args.getString(DATE_ID);
		}
		if (args != null && args.containsKey(DATE_TABLET_MODE)) {
			tabletMode = args.getBoolean(DATE_TABLET_MODE);
		}

		user = User.getInstance(getSupportActivity());
		romeo = Romeo.getInstance(getSupportActivity());

		view.findViewById(R.id.date).setOnClickListener(this);
		view.findViewById(R.id.time).setOnClickListener(this);
		editTextTitle = (EditText) view.findViewById(R.id.title);
		// Each text field gets its own watcher, because the watcher keeps line counts for a single
		// EditText.
		editTextTitle.addTextChangedListener(new ExpandableTextWatcher(editTextTitle));
		spinnerRepeatDate = (Spinner) view.findViewById(R.id.repeatDate);
		textViewDate = (TextView) view.findViewById(R.id.date);
		textViewTime = (TextView) view.findViewById(R.id.time);
		editTextNote = (EditText) view.findViewById(R.id.note);
		editTextNote.addTextChangedListener(new ExpandableTextWatcher(editTextNote));
		deleteButton = (Button) view.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		remindersListView = (ListView) view.findViewById(R.id.reminders);
		remindersAdapter = new DateDetailsAdapter();
		remindersListView.setAdapter(remindersAdapter);
		
		// Only dateIndex changes here; dateItem and date are taken below from it.
		if (dateID != null) {
			dateIndex = -1;
			Vector<DateItem> dateItems = User.getInstance(getSupportActivity()).dateItems;
			// The loop condition stops at the first match. Ids compare ignoring case, so "AB"
			// finds "ab".
			for (int i = 0; i < dateItems.size() && dateIndex == -1; i++) {
				DateItem currentDateItem = dateItems.get(i);
				if (dateID.equalsIgnoreCase(currentDateItem.id)) {
					dateIndex = i;
				}
			}
		}

		if (dateIndex >= 0) {
			// Date View
			isNewDate = false;
			dateItem = user.dateItems.get(dateIndex);
			// Yearly items show the original start date rather than getStartDate, and donePressed
			// makes the same choice when it checks whether the date changed.
			if ("year".equalsIgnoreCase(dateItem.repeat)) {
				date = dateItem.getOriginalStartDate();
			} else {
				date = dateItem.getStartDate();
			}
		} else {
			// New Date
			isNewDate = true;
			// A new item leaves date null here; the calendar block below then fills it with the
			// current time.
			dateItem = new DateItem();
			deleteButton.setVisibility(View.GONE);
		}

		editTextTitle.setText(dateItem.getTitle(getSupportActivity()));
		// Posted so it runs after layout, when getLineCount reflects the loaded title. It grows
		// the height from one line to the title's line count: a height of 60 with a line height of
		// 20 and 3 lines becomes 40 + 60 = 100.
		editTextTitle.post(new Runnable() {
			
			@Override
			public void run() {
				int lines = editTextTitle.getLineCount();
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) editTextTitle.getLayoutParams();
				int lineHeight = editTextTitle.getLineHeight();
				int noLinesHeight = params.height - 1 * lineHeight;
				params.height = noLinesHeight + lineHeight * lines;
				editTextTitle.setLayoutParams(params);
			}
		});
		
		final int[] dateItemReminders = dateItem.reminders;
		
		// The item's reminders are copied, not shared, so edits made before done never reach the
		// item. With no reminders, the default follows the item's repeat value.
		if (dateItemReminders != null) {
			reminders = new int[dateItemReminders.length];
			System.arraycopy(dateItemReminders, 0,
					reminders, 0,
					dateItemReminders.length);
		} else {
			// copies, since reminders are edited in place
			if ("year".equalsIgnoreCase(dateItem.repeat)) {
				reminders = DEFAULT_REMINDERS_YEARLY_EVENT.clone();
			} else {
				reminders = DEFAULT_REMINDERS_ONE_TIME_EVENT.clone();
			}
		}
		// The overridden notifyDataSetChanged also resizes the list to the new row count.
		remindersAdapter.notifyDataSetChanged();
		
		// Outside tablet mode, cancel and done are buttons in a custom action bar. In tablet mode,
		// onCreateOptionsMenu inflates them as menu items instead.
		if (!tabletMode) {
			final View actionBarView = View.inflate(getSupportActivity(), R.layout.actionbar_edit, null);

			final Button buttonCancel = (Button) actionBarView.findViewById(R.id.buttonLeft);
			buttonCancel.setText(getSupportActivity().getResources().getString(R.string.cancel).toUpperCase(Locale.getDefault()));
			buttonCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_cancel, 0, 0, 0);
			actionBarView.findViewById(R.id.buttonLeftLayout).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					cancelPressed();
				}
			});
			
			final Button buttonDone = (Button) actionBarView.findViewById(R.id.buttonRight);
			buttonDone.setText(getString(R.string.done).toUpperCase(Locale.getDefault()));
			buttonDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_done, 0, 0, 0);
			actionBarView.findViewById(R.id.buttonRightLayout).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					donePressed();
				}
			});

			final ActionBar actionBar = getSupportActivity().getSupportActionBar();
			// The mask covers home, title and custom while the value sets only custom, so home and
			// title are hidden.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		}
		
		// repeat dates spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSupportActivity(), R.array.repeat_date_values, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRepeatDate.setAdapter(adapter);
		// Acts only when the position differs from repeatDateSelected. The setSelection call made
		// later in onCreateView with the loaded value therefore keeps the loaded reminders. A real
		// switch replaces the reminders with the defaults for the new repeat kind and drops any
		// edits.
		spinnerRepeatDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (repeatDateSelected != position) {
					repeatDateSelected = position;
					textViewTime.setVisibility(repeatDateSelected == 1 ? View.INVISIBLE : View.VISIBLE);
					// Switching to yearly moves the time to 00:01 and hides the time view.
					// Switching back to one-time keeps that time.
					if (repeatDateSelected == 1) {
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime(date);
						calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
						calendar.set(GregorianCalendar.MINUTE, 1);
						calendar.set(GregorianCalendar.SECOND, 0);
						calendar.set(GregorianCalendar.MILLISECOND, 0);
						date = calendar.getTime();
						textViewTime.setText(timeFormat.format(date));
						reminders = new int[DEFAULT_REMINDERS_YEARLY_EVENT.length];
						System.arraycopy(DEFAULT_REMINDERS_YEARLY_EVENT, 0,
								reminders, 0,
								DEFAULT_REMINDERS_YEARLY_EVENT.length);
					} else {
						reminders = new int[DEFAULT_REMINDERS_ONE_TIME_EVENT.length];
						System.arraycopy(DEFAULT_REMINDERS_ONE_TIME_EVENT, 0,
								reminders, 0,
								DEFAULT_REMINDERS_ONE_TIME_EVENT.length);
					}
					remindersAdapter.notifyDataSetChanged();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Configure the date and time views
		GregorianCalendar calendar = new GregorianCalendar();
		// date is null only for a new item, which then starts at the current moment.
		if (date == null) {
			date = calendar.getTime();
		} else {
			calendar.setTime(date);
		}
		
		// Birthday and anniversary items have a fixed title and repeat, and no note or delete
		// button. Their date is clamped to at most 13 years ago or to now, and maxDateMillis
		// carries the same bound into the date picker.
		if ("birthday".equalsIgnoreCase(dateItem.subtype)) {
			GregorianCalendar thirteenYearsCalendar = new GregorianCalendar();
			thirteenYearsCalendar.add(GregorianCalendar.YEAR, -13);
			maxDateMillis = thirteenYearsCalendar.getTimeInMillis();
			if (calendar.getTimeInMillis() > thirteenYearsCalendar.getTimeInMillis()) {
				calendar.setTimeInMillis(thirteenYearsCalendar.getTimeInMillis());
			}
			editTextTitle.setEnabled(false);
			spinnerRepeatDate.setEnabled(false);
			editTextNote.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		} else if ("anniversary".equalsIgnoreCase(dateItem.subtype)) {
			maxDateMillis = System.currentTimeMillis();
			if (calendar.getTimeInMillis() > maxDateMillis) {
				calendar.setTimeInMillis(maxDateMillis);
			}
			editTextTitle.setEnabled(false);
			spinnerRepeatDate.setEnabled(false);
			editTextNote.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
		
		// Yearly items are set to 00:01, the same as a switch in the repeat spinner. One-time
		// items only lose seconds and milliseconds, as in onTimeSet.
		if ("year".equalsIgnoreCase(dateItem.repeat)) {
			repeatDateSelected = 1;
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
			calendar.set(GregorianCalendar.MINUTE, 1);
			calendar.set(GregorianCalendar.SECOND, 0);
			calendar.set(GregorianCalendar.MILLISECOND, 0);
		} else {
			repeatDateSelected = 0;
			calendar.set(GregorianCalendar.SECOND, 0);
			calendar.set(GregorianCalendar.MILLISECOND, 0);
		}
		date = calendar.getTime();
		
		// Called after repeatDateSelected is set, so the listener sees an unchanged position.
		spinnerRepeatDate.setSelection(repeatDateSelected);
		textViewTime.setVisibility(repeatDateSelected == 1 ? View.INVISIBLE : View.VISIBLE);
		// The date format is put into the default time zone only for one-time items.
		if (!"year".equalsIgnoreCase(dateItem.repeat)) {
			dateFormat.setTimeZone(TimeZone.getDefault());
		}
		textViewDate.setText(dateFormat.format(date));
		textViewTime.setText(timeFormat.format(date));
		editTextNote.setText(dateItem.note);
		// Same fit after layout as for the title, using the note's line count.
		editTextNote.post(new Runnable() {
			
			@Override
			public void run() {
				int lines = editTextNote.getLineCount();
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) editTextNote.getLayoutParams();
				int lineHeight = editTextNote.getLineHeight();
				int noLinesHeight = params.height - 1 * lineHeight;
				params.height = noLinesHeight + lineHeight * lines;
				editTextNote.setLayoutParams(params);
			}
		});
		
		return view;
	}

	/**
	 * Reads the stored item, so it shows typed title text only after donePressed has called
	 * setTitle.
	 */
	@Override
	public String getTitle() {
		return dateItem.getTitle(getSupportActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is emptied first, so phone mode shows no items and tablet mode shows only
		// cancel and done.
		menu.clear();
		if (tabletMode) {
			getSupportActivity().getSupportMenuInflater().inflate(R.menu.date_edit_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for any other item so that it reaches other handlers.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.date_edit_cancel:
			cancelPressed();
			break;
		case R.id.date_edit_done:
			donePressed();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so DateBroadcastReceiver refreshes the title
		// only while the fragment is resumed.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
		intentFilter.addAction("com.mivefen.juliet.user_updates");
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
		Analytics.startTimedEvent("DATE_START");
	}

	@Override
	public void onPause() {
		super.onPause();
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		InputMethodManager imm = (InputMethodManager) getSupportActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard so it does not stay open when the form is left.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		Analytics.endTimedEvent("DATE_START");
		Analytics.logEvent("DATE_FINISH");
	}

	public void setDelegate(JulietDateDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Back saves the same way as done, including the empty-title and past-date prompts.
	 */
	public void onBackPressed() {
		donePressed();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			boolean useYearCalendar = "year".equalsIgnoreCase(dateItem.repeat);
			DatePickerDialog datePickerDialog = new DatePickerDialog(getSupportActivity(),
					this,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			// setMaxDate exists only from API 11. On older systems onDateSet applies the same
			// bounds after the pick.
			if (Build.VERSION.SDK_INT >= 11) {
				if (maxDateMillis > 0) {
					datePickerDialog.getDatePicker().setMaxDate(maxDateMillis);
				}
			}
			datePickerDialog.show();
		} else if (id == R.id.time) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The final false opens the picker in 12-hour mode.
			TimePickerDialog timePickerDialog = new TimePickerDialog(getSupportActivity(), this,
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
			timePickerDialog.show();
		} else if (id == R.id.deleteButton) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSupportActivity());
			alertDialogBuilder.setTitle(R.string.delete);
			alertDialogBuilder.setMessage(R.string.date_delete_confirmation);
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// delete and notify
					GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
						public void run() {
							romeo.deleteDataItem("sharedData", dateItem);
						}
					});
					// The delete is handed to the dispatchable and the delegate is told done at
					// once; this method does not wait for the delete.
					if (delegate != null) {
						delegate.dateDidSelectDone();
					}
					Analytics.logEvent("DATE_DELETE");
				}
			});
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Called when the user completes the date selection in the date picker
	 * dialog.
	 * 
	 * @param view
	 *            The date picker that the date was selected from.
	 * @param year
	 *            The selected year from the date picker.
	 * @param monthOfYear
	 *            The selected month from the date picker.
	 * @param dayOfMonth
	 *            The selected day from the date picker.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		final GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
        // Only year, month and day are set; the rest keeps the time of date. Yearly dates
        // are instead stored at noon GMT, so the calendar day holds in zones within 12 hours of
        // GMT.
        calendar.set(year, monthOfYear, dayOfMonth);
        if (repeatDateSelected == 1) {
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar.set(year, monthOfYear, dayOfMonth, 12, 0, 0);
		}
        
        // The picker has no maximum here, so the birthday and anniversary bounds are applied after
        // the pick. For example, a birthday picked as yesterday becomes the current moment 13
        // years ago.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	// there is no android min/max date property below HONEYCOMB
        	final long nowTimestamp = System.currentTimeMillis();
        	final GregorianCalendar thirteenYearsCalendar = new GregorianCalendar();
			thirteenYearsCalendar.add(GregorianCalendar.YEAR, -13);
        	if ("birthday".equalsIgnoreCase(dateItem.subtype) && calendar.getTimeInMillis() > thirteenYearsCalendar.getTimeInMillis()) {
        		calendar.setTimeInMillis(thirteenYearsCalendar.getTimeInMillis());
        	} else if ("anniversary".equalsIgnoreCase(dateItem.subtype) && calendar.getTimeInMillis() > nowTimestamp) {
        		calendar.setTimeInMillis(nowTimestamp);
        	}
        }

		date = calendar.getTime();
		// Past means more than one minute before now: a date 30 seconds ago is not past, but one 2
		// minutes ago is. Only the date text is refreshed.
		isDateInThePast = (date.getTime() - System.currentTimeMillis() < -60 * 1000);
		textViewDate.setText(dateFormat.format(date));
	}

	/**
	 * Keeps the day of date and sets the picked hour and minute with zero seconds. The same
	 * one-minute rule then marks the result past or not.
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(GregorianCalendar.MINUTE, minute);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		date = calendar.getTime();
		isDateInThePast = (date.getTime() - System.currentTimeMillis() < -60 * 1000);
		textViewTime.setText(timeFormat.format(date));
	}

	/**
	 * The checks run in order. An empty title stops with a notice. Next, a one-time date marked
	 * past asks the user to edit or continue; continue clears the flag and calls donePressed
	 * again, so the save branch runs.
	 */
	private void donePressed() {
		if (editTextTitle.getText().toString().length() <= 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSupportActivity());
			alertDialogBuilder.setTitle(R.string.date_title);
			alertDialogBuilder.setMessage(R.string.date_title_message);
			alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else if ((isDateInThePast) && repeatDateSelected == 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSupportActivity());
			// Turns the label into sentence case, so "DATE" becomes "Date".
			String title = getString(R.string.date_date).toLowerCase(Locale.getDefault());
			char firstLetter = Character.toUpperCase(title.charAt(0));
			String remainingLetters = title.length() > 1 ? title.substring(1) : "";
			title = firstLetter + remainingLetters;
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(R.string.date_past_message);
			alertDialogBuilder.setPositiveButton(R.string.edit, null);
			alertDialogBuilder.setNegativeButton(R.string.date_continue, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					isDateInThePast = false;
					donePressed();
				}
			});
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return;
		} else {
			final InputMethodManager imm = (InputMethodManager) getSupportActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextTitle.getWindowToken(), 0);

			// One map is reused for every change event, so each event logged carries only the
			// latest "Change" value set so far.
			final HashMap<String, String> properties = new HashMap<String, String>();
			
			String title = null;
			if (editTextTitle.length() >= 0) {
				title = editTextTitle.getText().toString();
			}
			final String oldTitle = dateItem.getTitle(getSupportActivity());
			// Comparison that allows nulls: a change is logged when exactly one side is null or
			// the two strings differ.
			if (title != null ? !title.equals(oldTitle) : oldTitle != null) {
				properties.put("Change", "Title");
				Analytics.logEvent("DATE_EDIT", properties);
			}
			
			// Any position other than 1 saves as a null repeat.
			String repeat = null;
			if (repeatDateSelected == 1) {
				repeat = "year";
			}
			final String oldRepeat = dateItem.repeat;
			if (repeat != null ? !repeat.equals(oldRepeat) : oldRepeat != null) {
				properties.put("Change", "Repeat");
				Analytics.logEvent("DATE_EDIT", properties);
			}
			
			final Date newDate = this.date;
			final Date oldDate;
			// Picks the start date the same way onCreateView loaded it, the original one for
			// yearly items, so both sides of the comparison match in kind.
			if ("year".equalsIgnoreCase(dateItem.repeat)) {
				oldDate = dateItem.getOriginalStartDate();
			} else {
				oldDate = dateItem.getStartDate();
			}
			if (newDate != null ? !newDate.equals(oldDate) : oldDate != null) {
				properties.put("Change", "Start Date");
				Analytics.logEvent("DATE_EDIT", properties);
			}
			
			// Arrays.equals compares length and each element in order, and counts two nulls as
			// equal.
			if (!Arrays.equals(reminders, dateItem.reminders)) {
				properties.put("Change", "Reminders");
				Analytics.logEvent("DATE_EDIT", properties);
			}
			
			// An empty note is saved as null, not as an empty string.
			String note = null;
			if (editTextNote.length() > 0) {
				note = editTextNote.getText().toString();
			}
			final String oldNote = dateItem.note;
			if (note != null ? !note.equals(oldNote) : oldNote != null) {
				properties.put("Change", "Notes");
				Analytics.logEvent("DATE_EDIT", properties);
			}
			
			// The item is changed here, before the work is handed to the dispatchable, so the
			// create or update runs on these values.
			dateItem.setTitle(title);
			dateItem.repeat = repeat;
			dateItem.setStartDate(newDate.getTime());
			// Duplicates are dropped and first occurrences keep their order: {1440, 10080, 1440}
			// becomes {1440, 10080}. The field takes the result as well, so the list matches what
			// is stored.
			reminders = removeDuplicates(reminders);
			dateItem.reminders = reminders;
			dateItem.note = note;
			dateItem.conflictingWithId = null;
			// A new item that has just been saved gains the delete button, faded in.
			if (isNewDate) {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.startAnimation(AnimationUtils.loadAnimation(getSupportActivity(), R.anim.fade_in));
			}
			Trace.d("Date", "Create or update data item " + dateItem);
			
			// create or update the data item
			GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {

				public void run() {
					// isNewDate is read inside the dispatched work, not when it is queued.
					if (isNewDate) {
						romeo.createDataItem("sharedData", dateItem);
					} else {
						romeo.updateDataItem("sharedData", dateItem);
					}
					isNewDate = false;
				}
			});
			
			// Told right after the save is queued; this method does not wait for it.
			if (delegate != null) {
				delegate.dateDidSelectDone();
			}
			Analytics.logEvent("DATE_SAVE");
		}
	}

	/**
	 * Leaves the item untouched: only the delegate and analytics hear of the cancel, and the
	 * edited fields are dropped.
	 */
	private void cancelPressed() {
		if (delegate != null) {
			delegate.dateDidSelectCancel();
		}
		Analytics.logEvent("DATE_CANCEL");
	}
	
	/**
	 * Quadratic scan that keeps the first occurrence of each value in its original order. An empty
	 * array gives an empty array, and the argument must not be null.
	 */
	public int[] removeDuplicates(int[] items) {

		// Temp array with the same length as original array.
		int[] tempArr = new int[items.length];

		// Variable to keep track of how many items there are
		// after removing duplicates from items input array.
		int count = 0;

		for (int i = 0; i < items.length; i++) {
			boolean isDuplicate = false;

			for (int j = 0; j < i; j++) {
				if (items[j] == items[i]) {
					isDuplicate = true;
					break;
				}
			}
			if (!isDuplicate) {
				tempArr[count] = items[i];
				count++;
			}
		}

		int[] finalArr = new int[count];

		// Used to copy from tempArr,
		// which has no duplicates, to finalArr
		// which is re-sized to the proper length.
		System.arraycopy(tempArr, 0, finalArr, 0, count);

		return finalArr;
	}
	
	/**
	 * Grows or shrinks its EditText by whole line heights as the line count changes, up to
	 * MAX_UI_LINES. beforeTextChanged records the count before each edit for afterTextChanged to
	 * compare.
	 */
	class ExpandableTextWatcher implements TextWatcher {
		
		private final int MAX_UI_LINES = 8;
		private int numLinesBeforeChange = -1;
		private int currentUINumLines = 1;
		private final EditText editText;
		
		public ExpandableTextWatcher(EditText editText) {
			this.editText = editText;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			this.numLinesBeforeChange = editText.getLineCount();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			int lines = editText.getLineCount();
			if (lines > MAX_UI_LINES) {
				lines = MAX_UI_LINES;
			}
			// Skips the resize when the capped count equals the count before the edit, or equals
			// the count the height was last set for.
			if (lines != numLinesBeforeChange && lines != currentUINumLines) {
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) editText.getLayoutParams();
				int lineHeight = editText.getLineHeight();
				// Removes the height of the lines counted before the edit, capped at MAX_UI_LINES,
				// then adds the new count. With a height of 140, a line height of 20, 3 lines
				// before and 4 after, the result is 80 + 80 = 160.
				int noLinesHeight = params.height - Math.min(numLinesBeforeChange, MAX_UI_LINES) * lineHeight;
				params.height = noLinesHeight + lines * lineHeight;
				editText.setLayoutParams(params);
				currentUINumLines = lines;
			}
		}
	}
	
	/**
	 * Reads an int "action" extra, or -1 when the intent has no extras. Only USER_UPDATED acts,
	 * and only for birthday and anniversary items, whose title field is disabled, so no typed text
	 * is overwritten.
	 */
	private class DateBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			final Bundle extras = intent.getExtras();
			
			final int action;
			if (extras != null) {
				action = extras.getInt("action");
			} else {
				action = -1;
			}
			
			switch(action) {
			case JulietConfig.USER_UPDATED: {
				if ("birthday".equalsIgnoreCase(dateItem.subtype) || "anniversary".equalsIgnoreCase(dateItem.subtype)) {
					editTextTitle.setText(dateItem.getTitle(getSupportActivity()));
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * One row per reminder plus a final add row. It reads reminders straight from the fragment, so
	 * callers change that field and then call notifyDataSetChanged.
	 */
	class DateDetailsAdapter extends BaseAdapter {
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			final android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) remindersListView.getLayoutParams();
			params.height = getCount() * getCellHeight();
			remindersListView.setLayoutParams(params);
		}
		
		/**
		 * 40 density-independent pixels, converted to pixels and truncated.
		 */
		private int getCellHeight() {
			return (int) (40 * getSupportActivity().getResources().getDisplayMetrics().density);
		}

		public int getCount() {
			// The extra row is the add row, so an empty or null reminders list still shows one
			// row.
			return reminders != null ? reminders.length + 1 : 1;
		}

		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Stored in each ViewHolder so a recycled row is reused only for a row of the same kind.
		 */
		static final int TYPE_ADD_REMINDER = 1;
		static final int TYPE_EDIT_REMINDER = 0;
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Cleared again at the end of this method, after the spinner's selection and listener
			// are set.
			isRemindersViewCreating = true;
			
			int type = TYPE_ADD_REMINDER;
			if (getCount() == position + 1) {
				type = TYPE_ADD_REMINDER;
			} else {
				type = TYPE_EDIT_REMINDER;
			}

			ViewHolder viewHolder;
			// A recycled view is reused only if it carries a ViewHolder of the same type;
			// otherwise a new row is built.
			if (view == null || view.getTag() == null || ((ViewHolder) view.getTag()).type != type) {
				viewHolder = new ViewHolder();
				if (getCount() == position + 1) {
					viewHolder.type = TYPE_ADD_REMINDER;
					TextView addReminderTextView = new TextView(getSupportActivity());
					addReminderTextView.setText(R.string.date_add_reminder);
					addReminderTextView.setTextSize(16);
					addReminderTextView.setTextColor(getSupportActivity().getResources().getColor(R.color.text_gray));
					addReminderTextView.setGravity(Gravity.CENTER_VERTICAL);
					addReminderTextView.setPadding((int) (10 * getSupportActivity().getResources().getDisplayMetrics().density), 0, 0, 0);
					final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getCellHeight());
					addReminderTextView.setLayoutParams(layoutParams);
					view = addReminderTextView;
					addReminderTextView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final int[] currentReminders = reminders;
							reminders = new int[currentReminders.length + 1];
							System.arraycopy(currentReminders, 0, reminders, 0, currentReminders.length);
							// A new reminder defaults to one week for yearly items and one day
							// otherwise.
							reminders[reminders.length - 1] = repeatDateSelected == 1 ? 60 * 24 * 7 : 60 * 24;
							notifyDataSetChanged();
						}
					});
				} else {
					viewHolder.type = TYPE_EDIT_REMINDER;
					final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.date_item);
					viewHolder.reminderText = (Spinner) view.findViewById(R.id.reminderInterval);
					viewHolder.delete = (ImageView) view.findViewById(R.id.reminderDelete);
				}
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			// Only edit rows have a spinner. Its selection comes from getReminderIndexes at this
			// position, or 0 when that list is shorter.
			if (viewHolder.reminderText != null) {
				// create adapter for spinners
				final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSupportActivity(), R.array.reminders_values, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				viewHolder.reminderText.setAdapter(adapter);
				final ArrayList<Integer> reminderIndexes = getReminderIndexes(reminders);
				int index = 0;
				if (position < reminderIndexes.size()) {
					index = reminderIndexes.get(position);
				}
				viewHolder.reminderText.setSelection(index);
				// The listener gets the row index and the starting selection, so it can ignore the
				// selection that setSelection reports back.
				viewHolder.reminderText.setOnItemSelectedListener(new RemindersItemSelectionListener(position, index));
				
			}
			
			if (viewHolder.delete != null) {
				viewHolder.delete.setOnClickListener(new RemindersDeleteListener(position));
			}

			view.setTag(viewHolder);
			
			isRemindersViewCreating = false;
			
			return view;
		}
	}
	
	/**
	 * reminderText and delete stay null for the add row, and getView checks them before binding.
	 */
	static class ViewHolder {
		int type;
		Spinner reminderText;
		ImageView delete;
	}
	
	/**
	 * Writes the minutes for a newly chosen spinner position into reminders at the row's index.
	 * The array is changed in place and the row count stays the same, so no refresh is needed.
	 */
	class RemindersItemSelectionListener implements AdapterView.OnItemSelectedListener {

		private final int currentSpinnerSelection;
		private final int currentListSelection;
		
		public RemindersItemSelectionListener(int currentListSelection, int currentSpinnerSelection) {
			this.currentSpinnerSelection = currentSpinnerSelection;
			this.currentListSelection = currentListSelection;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Ignores selections made while getView binds rows, and re-selections of the starting
			// position.
			if (!isRemindersViewCreating) {
				if (currentSpinnerSelection != position) {
					Trace.d("Date", "Changing position " + currentListSelection + " from " + currentSpinnerSelection + " to " + position);
					final int newReminderTime = reminderIntValues[position];
					reminders[currentListSelection] = newReminderTime;
					Trace.d("Date", "Adding " + newReminderTime + " to reminders");
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Rebuilds reminders one element shorter, skipping this row and keeping the order: deleting
	 * position 0 of {1440, 10080} gives {10080}. The adapter then shrinks the list.
	 */
	class RemindersDeleteListener implements View.OnClickListener {

		private final int currentListPosition;
	
		public RemindersDeleteListener(int currentPosition) {
			this.currentListPosition = currentPosition;
		}
		
		@Override
		public void onClick(View v) {
			final int[] currentReminders = reminders;
			reminders = new int[currentReminders.length - 1];
			for (int i = 0, j = 0; i < currentReminders.length; i++) {
				if (i != currentListPosition) {
					reminders[j++] = currentReminders[i];
				}
			}
			remindersAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps minutes back to spinner positions by exact match. Values that match nothing add no
	 * entry.
	 */
	private ArrayList<Integer> getReminderIndexes(int[] reminders) {
		ArrayList<Integer> reminderIndexes = new ArrayList<Integer>();
		for (int i = 0; i < reminders.length; i++) {
			final int remindMeMinutes = reminders[i];
			if (remindMeMinutes == 0) {
				reminderIndexes.add(Integer.valueOf(0));
			} else if (remindMeMinutes == 60) {
				reminderIndexes.add(Integer.valueOf(1));
			} else if (remindMeMinutes == 60 * 2) {
				reminderIndexes.add(Integer.valueOf(2));
			} else if (remindMeMinutes == 60 * 24) {
				reminderIndexes.add(Integer.valueOf(3));
			} else if (remindMeMinutes == 60 * 24 * 2) {
				reminderIndexes.add(Integer.valueOf(4));
			} else if (remindMeMinutes == 60 * 24 * 7) {
				reminderIndexes.add(Integer.valueOf(5));
			} else if (remindMeMinutes == 60 * 24 * 7 * 2) {
				reminderIndexes.add(Integer.valueOf(6));
			} else if (remindMeMinutes >= 60 * 24 * 7 * 4 && remindMeMinutes <= 60 * 24 * 31) {
				reminderIndexes.add(Integer.valueOf(7));
			}
		}
		return reminderIndexes;
	}
}
