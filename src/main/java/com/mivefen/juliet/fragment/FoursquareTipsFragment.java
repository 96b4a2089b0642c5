/*
 * Fetches the tips for the venue id passed in the fragment arguments on a low-priority background
 * thread, then shows them in a list. While the fetch runs, the hosting FoursquareTipsActivity
 * shows its loading state. The result is stored in tipsList and handed to the UI thread, where an
 * adapter is created once and the loading state is cleared. Each row shows the author's photo,
 * loaded by Picasso, along with the name, date and tip text.
 */
package com.mivefen.juliet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.FoursquareTipsActivity;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.external.FoursquareManager;
import com.mivefen.juliet.external.FoursquareTips;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public class FoursquareTipsFragment extends BaseFragment {
  private ListView tipsListView;
  private String id;
  /**
   * Replaced by the background fetch and read afterwards by the UI-thread callback that builds the
   * adapter.
   */
  ArrayList<FoursquareTips> tipsList = new ArrayList<FoursquareTips>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.foursquare_tips, container, false);

    tipsListView = (ListView) rootView.findViewById(R.id.foursquare_tips_list_view);

    Bundle bundle = getArguments();
    // Without an "id" argument the field stays null and the fetch is still started.
    if (bundle.containsKey("id")) {
      id = bundle.getString("id");
    }

    ((FoursquareTipsActivity) getSupportActivity()).setLoading(true);

    GrandCentralDispatch.Dispatchable backgroundTask = new GrandCentralDispatch.Dispatchable() {
      @Override
      public void run() {
        tipsList = FoursquareManager.getInstance(getSupportActivity()).tips(id);

        final GrandCentralDispatch.Dispatchable onLoadedFoursquareTips = new GrandCentralDispatch.Dispatchable() {
          @Override
          public void run() {
            // The fragment may be detached by the time the fetch ends; with no activity there is
            // nothing to update.
            if (getSupportActivity() == null) {
              return;
            }
            // The adapter is only attached the first time, so a second delivery neither replaces
            // the list nor clears the loading state again.
            if (tipsListView.getAdapter() == null) {
              FoursquareTipsAdapter tipsListAdapter = new FoursquareTipsAdapter(getSupportActivity(), tipsList);
              tipsListView.setAdapter(tipsListAdapter);
              ((FoursquareTipsActivity) getSupportActivity()).setLoading(false);
            }
          }
        };

        GrandCentralDispatch.runOnUiThread(onLoadedFoursquareTips);
      }
    };
    GrandCentralDispatch.runInBackgroundLow(backgroundTask);

    return rootView;
  }

  private static class ViewHolder {
    ImageView photoView;
    TextView nameView;
    TextView dateView;
    TextView contentView;
  }

  public class FoursquareTipsAdapter extends BaseAdapter {
    Context context;
    private ArrayList<FoursquareTips> tips = new ArrayList<FoursquareTips>();
    /**
     * Formats creation dates as an abbreviated month, a two-digit day and the year in the default
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

    public FoursquareTipsAdapter(Context context, ArrayList<FoursquareTips> list) {
      this.context = context;
      // Keeps the given list itself rather than a copy, so the adapter shows that list.
      this.tips = list;
      }

    @Override
    public int getCount() {
      return tips.size();
    }

    @Override
    public Object getItem(int position) {
      return tips.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paret) {
      ViewHolder holder = null;

      if (convertView != null) {
        holder = (ViewHolder) convertView.getTag();
      } else {
        // The context must be an Activity for this cast; the fragment passes its support activity.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        convertView = inflater.inflate(R.layout.foursquare_tip_item, paret, false);

        holder = new ViewHolder();
        holder.photoView = (ImageView) convertView.findViewById(R.id.tipPhoto);
        holder.nameView = (TextView) convertView.findViewById(R.id.tipAuthor);
        holder.dateView = (TextView) convertView.findViewById(R.id.tipDate);
        holder.contentView = (TextView) convertView.findViewById(R.id.tipContent);

        convertView.setTag(holder);
      }

      FoursquareTips tip = tips.get(position);
      // A gray placeholder is shown until the photo loads. On recycled rows the view is given the
      // new URL, so the previous author's photo is not left showing.
      Picasso.with(context).load(tip.getImageURL()).placeholder(android.R.color.darker_gray).into(holder.photoView);
      holder.nameView.setText(tip.getFullName());
      holder.dateView.setText(dateFormat.format(tip.getCreatedAt()));
      holder.contentView.setText(tip.getTipText());

      return convertView;
    }
  }
}
