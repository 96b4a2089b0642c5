/*
 * Lists what's-new items held by WhatsNewManager. The adapter reloads its items from the manager
 * on every notifyDataSetChanged and switches between a list, a loading text and a "nothing new"
 * text. While the fragment is resumed, a local broadcast receiver listens for the update action
 * and refreshes the adapter. A version of -1 means nothing has been loaded, and in that case
 * resuming asks the manager to refresh. Item clicks are passed to the delegate.
 */
package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.AnimatedBaseAdapter;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.WhatsNewManager;
import com.mivefen.juliet.core.manager.WhatsNewManager.WhatsNewItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Lists the what's new items. A refresh is requested when no data has been
 * loaded yet.
 */
public class WhatsNewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Receives the item for a tapped row. The item is null when no items are loaded.
     */
    public interface Delegate {
        /**
         * User clicked on a what's new item.
         * 
         * @param whatsNewItem
         *            the item of what's new.
         */
        public void whatsNewItemClicked(WhatsNewItem whatsNewItem);
    }

    /** Local broadcast receiver. */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared without regard to case, and other actions are ignored.
            if ("intent.action.WHATS_NEW_UPDATED"
                    .equalsIgnoreCase(intent.getAction())) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Holder. */
    private static final class Holder {
        /**
         * Holds row views found once at inflation, so recycled rows skip findViewById.
         */
        ImageView background;
        TextView date;
        TextView title;
        View badge;
    }

    /** Adapter of what's new. */
    private class WhatsNewAdapter extends AnimatedBaseAdapter {

        /**
         * One formatter and one Date are reused for every row, and the Date is mutated for each
         * row.
         */
        private final DateFormat dateFormat;
        private final Date date;
        /**
         * items is null until the first notifyDataSetChanged, and until then getCount reports 0.
         */
        private List<WhatsNewItem> items;
        private BadgeManager badgeManager;

        public WhatsNewAdapter(ListView listView) {
            super(listView);
            dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
            date = new Date();
            badgeManager = BadgeManager.getInstance(getSupportActivity());
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row is inflated and its views cached in the tag. A recycled row reads its
            // holder back from the tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(getSupportActivity(),
                        R.layout.whats_new_item, null);
                holder.background = (ImageView) convertView
                        .findViewById(R.id.background);
                holder.badge = convertView.findViewById(R.id.badge);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final WhatsNewItem item = items.get(position);

            // A null or empty URL falls back to the bundled blurred background.
            if (!TextUtils.isEmpty(item.imageUrl)) {
                Picasso.with(getSupportActivity())
                    .load(item.imageUrl)
                    .into(holder.background);
            } else {
                Picasso.with(getSupportActivity())
                    .load(R.drawable.background_blurred)
                    .into(holder.background);
            }

            // The subtitle is shown when there is no title.
            holder.title.setText(item.title != null ? item.title : item.subtitle);

            // updatedAt is in seconds and Date takes milliseconds, so for example 60 becomes
            // 60000. The date is hidden when updatedAt is 0 or less.
            date.setTime(item.updatedAt * 1000L);
            holder.date.setText(dateFormat.format(date));
            holder.date.setVisibility(item.updatedAt > 0 ? View.VISIBLE
                    : View.GONE);
            // Rows without a url are shown disabled.
            convertView.setEnabled(item.url != null);

            // 5 is the badge item type for what's new entries
            holder.badge
                    .setVisibility(badgeManager.isItemSeen(
                            5, item.id) ? View.GONE
                            : View.VISIBLE);
            return convertView;

        }

        @Override
        public void notifyDataSetChanged() {
            // There are three states. A version of -1 shows the text layout as it stands, which is
            // the loading state. An empty or null list shows "nothing new" and hides the progress.
            // Otherwise the list is shown.
            items = whatsNewManager.getItems();
            super.notifyDataSetChanged();
            if (whatsNewManager.getVersion() == -1) {
                layoutText.setVisibility(View.VISIBLE);
            } else {
                if (items == null || items.size() == 0) {
                    layoutText.setVisibility(View.VISIBLE);
                    text.setText(R.string.whats_new_nothing_new);
                    progress.setVisibility(View.GONE);
                } else {
                    layoutText.setVisibility(View.GONE);
                }
            }
        }

    }

    /** Adapter. */
    private WhatsNewAdapter adapter;

    /** Local broadcast receiver. */
    private LocalBroadcastReceiver localBroadcastReceiver;

    /** Delegate. */
    private Delegate delegate;

    /** What's new manager. */
    private WhatsNewManager whatsNewManager;

    /** Layout for text states. */
    private View layoutText;

    /** Text. */
    private TextView text;

    /** Progress bar. */
    private ProgressBar progress;

    /**
     * A single receiver instance is kept so the same object is registered in onResume and
     * unregistered in onPause.
     */
    public WhatsNewFragment() {
        localBroadcastReceiver = new LocalBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.whats_new, container,
                false);
        // The manager must be set here before onResume, which uses it.
        whatsNewManager = WhatsNewManager.getInstance(getSupportActivity());
        final ListView listView = (ListView) view
                .findViewById(android.R.id.list);
        adapter = new WhatsNewAdapter(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        layoutText = view.findViewById(R.id.layoutText);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        text = (TextView) view.findViewById(R.id.text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter(
                "intent.action.WHATS_NEW_UPDATED");
        LocalBroadcastManager.getInstance(getSupportActivity())
                .registerReceiver(localBroadcastReceiver, intentFilter);

        // Refreshes only when nothing has been loaded. The result arrives later through the update
        // broadcast.
        if (whatsNewManager.getVersion() == -1) {
            whatsNewManager.refresh();
        }
        // Shows whatever the manager holds right away, including the loading state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no updates reach the adapter while paused.
        LocalBroadcastManager.getInstance(getSupportActivity())
                .unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * Delegiffy.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (delegate != null) {
            delegate.whatsNewItemClicked((WhatsNewItem) adapter.getItem(position));
        }
    }
}
