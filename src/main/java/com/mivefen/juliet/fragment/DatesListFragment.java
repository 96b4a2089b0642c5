/*
 * Shows the user's dates in a list grouped under month-and-year headings, loaded from a copy of
 * the shared User's date items, and hands taps on rows and the "new date" menu item to a delegate.
 * The list opens scrolled toward the first date on or after today. It reloads whenever the
 * fragment resumes or a shared-data broadcast arrives. It redraws on a user-update broadcast. Rows
 * whose item is not yet seen have their background faded in. Once the user has been on the list
 * for a few seconds without another unseen row being drawn, the visible unseen rows are marked
 * seen and their backgrounds faded out.
 */
package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.mivefen.juliet.AnimatedBaseAdapter;
import com.mivefen.juliet.JulietDatesListDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.User;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class DatesListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnLongClickListener {

  /**
   * Shared singleton whose dateItems vector is copied into the adapter on create, on resume and on
   * each shared-data broadcast.
   */
  private User              user;
  private DatesAdapter      datesAdapter;
  private BroadcastReceiver broadcastReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private ListView          datesListView;
  /**
   * Used by the delayed seen-marking task; getView fetches its own instance for the seen check.
   */
  private BadgeManager badgeManager;
  /**
   * Null until setDelegate is called; every callback checks it first, so taps before then only log
   * analytics.
   */
  private JulietDatesListDelegate julietDatesListDelegate;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.dates_list, container, false);

    setHasOptionsMenu(true);

    localBroadcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
    broadcastReceiver = new DatesBroadcastReceiver();
    badgeManager = BadgeManager.getInstance(getSupportActivity());

    Trace.s("Creating dates list view");
    user = User.getInstance(getSupportActivity());
    // The adapter gets its own Vector copy, so later changes to user.dateItems are not shown until
    // the next reload.
    Vector<DateItem> dateItems = new Vector<DateItem>(user.dateItems);

    datesListView = (ListView) rootView.findViewById(android.R.id.list);
    datesAdapter = new DatesAdapter(datesListView);
    datesAdapter.setDateItems(dateItems);
    datesListView.setAdapter(datesAdapter);
    datesListView.setOnItemClickListener(this);
    registerForContextMenu(datesListView);

    // Midnight at the start of today in the default time zone, used as the threshold for the
    // initial scroll position.
    GregorianCalendar cal = new GregorianCalendar();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    long startOfDay = cal.getTimeInMillis();

    // Scroll towards the first date that falls on or after today
    int indexBestItemSelected = -1;
    long bestTime = 0;
    // Keeps the highest start time seen so far and stops as soon as that reaches today. Example
    // with times 10, 5, 20 and startOfDay 15: i=0 picks index 0 (best 10), i=1 is skipped because
    // 5 is not above 10, i=2 picks index 2 and the loop ends. If no date reaches today, the index
    // of the latest date is kept.
    for (int i = 0; i < dateItems.size() && bestTime < startOfDay; i++) {
      Date date = dateItems.get(i).getStartDate();
      if (date != null && bestTime < startOfDay) {
        long time = date.getTime();
        if (time > bestTime) {
          bestTime = time;
          indexBestItemSelected = i;
        }
      }
    }

    // Stays -1 when the list is empty or every start date is null, and then no scroll is done.
    if (indexBestItemSelected >= 0) {
      datesListView.setSelection(indexBestItemSelected);
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The receiver is registered here and unregistered in onPause, so broadcasts are only handled
    // while the fragment is resumed.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
    intentFilter.addAction("com.mivefen.juliet.user_updates");
    localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

    // Reloads on every resume so that edits made on other screens appear.
    datesAdapter.setDateItems(new Vector<DateItem>(user.dateItems));

    Analytics.startTimedEvent("DATES_START");
  }

  @Override
  public void onPause() {
    super.onPause();

    localBroadcastManager.unregisterReceiver(broadcastReceiver);

    // Drops a pending seen-marking run so that it does not fire after the fragment is paused.
    GrandCentralDispatch.cancelAllUiThread(markItemsAsSeenDispatchable);

    Analytics.endTimedEvent("DATES_START");
    Analytics.logEvent("DATES_FINISH");
  }

  @Override
  public String getTitle() {
    return getSupportActivity().getResources().getString(R.string.dates);
  }

  /**
   * Menus
   */

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clears items already added by the activity or other fragments before inflating this list's
    // menu.
    menu.clear();
    inflater.inflate(R.menu.dates_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.date_new:
        if (julietDatesListDelegate != null) {
          julietDatesListDelegate.datesListDidSelectNewDate();
        }
        Analytics.logEvent("DATES_NEW_DATE");
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onItemClick(AdapterView<?> objectAdapterView, View objectView, int index, long objectId) {
    if (julietDatesListDelegate != null) {
      julietDatesListDelegate.datesListDidSelectDateIndex(index);
    }
    Analytics.logEvent("DATES_SELECT_DATE");
  }

  /**
   * Handles both actions registered in onResume. A shared-data update rebuilds the list from a
   * fresh copy. Any other action is expected to carry an int extra "action", and only USER_UPDATED
   * triggers a redraw of the rows already present.
   */
  private class DatesBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.mivefen.juliet.action.SHARED_DATA_UPDATED".equalsIgnoreCase(intent.getAction())) {
        datesAdapter.setDateItems(new Vector<DateItem>(user.dateItems));
      } else {
        Bundle extras = intent.getExtras();
        int action = extras.getInt("action");
        switch (action) {
          case JulietConfig.USER_UPDATED:
            datesAdapter.notifyDataSetChanged();
            break;
          default:
            break;
        }
      }
    }
  }

  private class DatesAdapter extends AnimatedBaseAdapter {

    /**
     * Remembers whether the previous load had conflicts, so that the dialog is only shown when
     * conflicts first appear.
     */
    private volatile boolean    hasConflicts;
    private final DateFormat    timeFormat           = DateFormat.getTimeInstance(DateFormat.SHORT);
    private final Calendar      calendar             = Calendar.getInstance();
    private final Calendar      calendarPreviousItem = Calendar.getInstance();
    private final DateFormatSymbols dateFormatSymbols    = new DateFormatSymbols();
    private Vector<DateItem>    dateItems;
    /**
     * One flag per row, recording whether the row starts a new month heading; reallocated on each
     * notifyDataSetChanged to match the current list size.
     */
    private boolean[]           hasSeparator;

    public DatesAdapter(ListView listView) {
      super(listView);
    }

    public void setDateItems(Vector<DateItem> dateItems) {
      this.dateItems = dateItems;
      boolean oldHasConflicts = hasConflicts;
      hasConflicts = false;
      // Stops at the first item that has a conflictingWithId.
      for (int i = 0; (i < dateItems.size()) && (!hasConflicts); i++) {
        DateItem dateItem = dateItems.get(i);
        if (dateItem.conflictingWithId != null) {
          hasConflicts = true;
        }
      }

      // Only a change from no conflicts to some conflicts shows the dialog, so repeated reloads of
      // a list that already has conflicts do not show it again.
      if (!oldHasConflicts && hasConflicts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(R.string.date_conflict_title);
        builder.setMessage(R.string.date_conflicts_message);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
      }

      notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
      // Resized here, before the superclass triggers a redraw, so that getView never indexes past
      // the end after the list grows.
      hasSeparator = new boolean[dateItems.size()];

      super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return dateItems.size();
    }

    @Override
    public DateItem getItem(int position) {
      return dateItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports the same id, so the adapter does not give rows stable ids.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Holder holder;
      // Views are inflated once and the child lookups are cached in a Holder tag, which recycled
      // rows reuse.
      if (convertView == null) {
        holder = new Holder();
        convertView = View.inflate(getSupportActivity(), R.layout.dates_item, null);
        holder.separator = (TextView) convertView.findViewById(R.id.separator);
        holder.divider = convertView.findViewById(R.id.divider);
        holder.background = convertView.findViewById(R.id.background);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
        holder.subtitleLayout = convertView.findViewById(R.id.subtitleLayout);
        holder.day = (TextView) convertView.findViewById(R.id.day);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        convertView.setTag(holder);
      } else {
        holder = (Holder) convertView.getTag();
      }

      DateItem dateItem = dateItems.get(position);

      Date date = dateItem.getStartDate();
      holder.itemId = dateItem.id;

      if (date != null) {
        calendar.setTime(date);
      } else {
        // A missing start date maps to a fixed minimum time, so all undated items have the same
        // year and month and fall under one heading.
        calendar.setTimeInMillis(Long.MIN_VALUE);
      }

      if (!"year".equalsIgnoreCase(dateItem.repeat)) {

      }

      // The first row always gets a heading. Every other row gets one only when its year or month
      // differs from the row above. This relies on the list order: two items of the same month
      // that are not next to each other each get a heading.
      if (position == 0) {
        hasSeparator[0] = true;
      } else {
        Date previousDate = dateItems.get(position - 1).getStartDate();
        if (previousDate != null) {
          calendarPreviousItem.setTime(previousDate);
        } else {
          calendarPreviousItem.setTimeInMillis(Long.MIN_VALUE);
        }
        if ((calendar.get(Calendar.YEAR) == calendarPreviousItem.get(Calendar.YEAR))
            && (calendar.get(Calendar.MONTH) == calendarPreviousItem.get(Calendar.MONTH))) {
          hasSeparator[position] = false;
        } else {
          hasSeparator[position] = true;
        }
      }

      if (hasSeparator[position]) {
        holder.separator.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.GONE);
        if (date != null) {
          // Month name from the default locale's symbols with its first letter upper-cased, e.g. a
          // heading such as "March 2024".
          String month = dateFormatSymbols.getMonths()[calendar.get(Calendar.MONTH)];
          month = Character.toUpperCase(month.charAt(0)) + month.substring(1);
          holder.separator.setText(month + ' ' + calendar.get(Calendar.YEAR));
        } else {
          holder.separator.setText(R.string.date_not_entered);
        }
      } else {
        holder.separator.setVisibility(View.GONE);
        holder.divider.setVisibility(View.VISIBLE);
      }

      holder.title.setText(dateItem.getTitle(getSupportActivity()));
      holder.title.setTextColor(getSupportActivity().getResources()
          .getColorStateList(R.color.text_todo_master_title));

      holder.subtitle.setText(dateItem.note);

      if (date != null) {
        holder.day.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
      } else {
        holder.day.setText("?");
      }

      boolean hasTime;
      // Yearly repeating items and undated items show no time; only the day of the month is shown
      // for them.
      if ("year".equalsIgnoreCase(dateItem.repeat) || (date == null)) {
        hasTime = false;
        holder.time.setVisibility(View.GONE);
      } else {
        hasTime = true;
        holder.time.setText("" + timeFormat.format(date));
        holder.time.setVisibility(View.VISIBLE);

        Date now = new Date();
        // An item whose start is already past has its title and time drawn in the subtitle color.
        boolean isPastDate = now.compareTo(dateItem.getStartDate()) > 0;

        if (isPastDate) {
          holder.title.setTextColor(getSupportActivity().getResources()
              .getColorStateList(R.color.text_todo_master_subtitle));
          holder.time.setTextColor(getSupportActivity().getResources().getColorStateList(
              R.color.text_todo_master_subtitle));
        } else {
          holder.title.setTextColor(getSupportActivity().getResources()
              .getColorStateList(R.color.text_todo_master_title));
          holder.time.setTextColor(getSupportActivity().getResources().getColorStateList(
              R.color.text_todo_master_time));
        }
      }

      boolean hasSubtitle = holder.subtitle.length() > 0;
      // The subtitle area is hidden only when there is neither a time nor a note; all other
      // combinations leave it visible.
      if (hasTime && hasSubtitle && !"year".equalsIgnoreCase(dateItem.repeat)) {
        holder.subtitleLayout.setVisibility(View.VISIBLE);
      } else if (!hasTime && !hasSubtitle) {
        holder.subtitleLayout.setVisibility(View.GONE);
      } else {
        holder.subtitleLayout.setVisibility(View.VISIBLE);
      }

      // Rows with a conflict get a fixed highlight background and skip the seen-badge animation
      // entirely.
      if (dateItem.conflictingWithId != null) {
        convertView.setBackgroundColor(0x55FFFF66);
      } else {
        convertView.setBackgroundColor(Color.TRANSPARENT);
        BadgeManager badgeManager = BadgeManager.getInstance(getSupportActivity());
        boolean seen = badgeManager.isItemSeen(0, dateItem.id);
        // Unseen rows fade the background in over 400 ms. Seen rows have it set to transparent
        // immediately, which also resets recycled rows.
        ObjectAnimator.ofFloat(holder.background, "alpha", seen ? 0 : 1)
            .setDuration(seen ? 0 : 400).start();
        if (!seen) {
          // Mark the visible items as seen after a short delay
          GrandCentralDispatch.cancelAllUiThread(markItemsAsSeenDispatchable);
          GrandCentralDispatch.runOnUiThreadDelayed(markItemsAsSeenDispatchable, 3000);
        }
      }

      return convertView;
    }
  }

  /**
   * Runs on the UI thread. It marks every currently visible unseen row as seen and fades all their
   * backgrounds out together over 400 ms. A child that throws while it is read is skipped, and the
   * remaining rows are still processed.
   */
  private final GrandCentralDispatch.Dispatchable markItemsAsSeenDispatchable = new GrandCentralDispatch.Dispatchable() {
    @Override
    public void run() {
      AnimatorSet animatorSet = new AnimatorSet();
      for (int i = 0; i < datesListView.getChildCount(); i++) {
        try {
          Holder holder = (Holder) datesListView.getChildAt(i).getTag();
          if (!badgeManager.isItemSeen(0, holder.itemId)) {
            badgeManager.setItemSeen(0, holder.itemId, true);
            animatorSet.playTogether(ObjectAnimator.ofFloat(holder.background, "alpha", 0));
          }
        } catch (Exception ex) {}
      }
      animatorSet.setDuration(400).start();
    }
  };

  private final static class Holder {
    View     background;
    TextView     separator;
    View    divider;
    TextView title;
    TextView subtitle;
    View subtitleLayout;
    TextView day;
    TextView time;
    /**
     * Id of the bound DateItem, used by the seen-marking task to look up and update that item's
     * badge state.
     */
    String itemId;
  }

  public void setDelegate(JulietDatesListDelegate delegate) {
    julietDatesListDelegate = delegate;
  }

  @Override
  public boolean onLongClick(View objectView) {
    datesListView.showContextMenuForChild(objectView);

    // Returning false reports the long click as not consumed by this listener.
    return false;
  }
}
