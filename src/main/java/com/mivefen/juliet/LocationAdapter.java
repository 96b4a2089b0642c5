/*
 * Lists Foursquare venues held in an insertion-ordered map, showing each venue's name and address
 * with the launcher icon as its logo. An array of the map's keys fixes the order, so position n
 * shows the value of the nth key. updateListViewWithDataset swaps in a new map and rebuilds that
 * key array before refreshing.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mivefen.juliet.external.FoursquareDetails;

import java.util.LinkedHashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

public class LocationAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;
    int layoutResourceId;

    private LinkedHashMap<String, FoursquareDetails> fsData = new LinkedHashMap<String, FoursquareDetails>();
    /**
     * Snapshot of the map's keys in insertion order; it must be rebuilt whenever fsData changes,
     * or positions point at stale keys.
     */
    private String[] fsKeys;

    public LocationAdapter(Context context, int layoutResourceId, LinkedHashMap<String, FoursquareDetails> data) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.fsData = data;
        this.fsKeys = fsData.keySet().toArray(new String[data.size()]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as it is, and its child views are looked up again on each bind.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // A null value in the map leaves the row's views untouched.
        FoursquareDetails fsVenue = fsData.get(fsKeys[position]);
        if(fsVenue != null) {
            ImageView logo = (ImageView)row.findViewById(R.id.storeLogo);
            TextView name = (TextView)row.findViewById(R.id.storeName);
            TextView address = (TextView)row.findViewById(R.id.storeAddress);
            logo.setImageResource(R.drawable.ic_launcher);
            name.setText(fsVenue.getName());
            address.setText(fsVenue.getAddress());
        }

        return row;
    }

    public void updateListViewWithDataset(LinkedHashMap<String, FoursquareDetails> fsData) {
        this.fsData = fsData;
        this.fsKeys = fsData.keySet().toArray(new String[fsData.size()]);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from the map and matches fsKeys only while both are replaced together.
        return fsData.size();
    }

    @Override
    public Object getItem(int position) {
        return fsData.get(fsKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
