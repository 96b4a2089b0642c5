/*
 * Shows Foursquare venue results as a numbered list with rating, price tier, distance, category
 * and address, ending in an attribution footer. getItemViewType sorts positions into three kinds:
 * venue rows (0), one "searching nearby" placeholder while the list is empty (1), and the last
 * position as the footer (2). getCount adds rows for those extras. Venue rows are inflated once
 * and recycled through a ViewHolder kept as the row tag, while the placeholder and footer are
 * built fresh on each call. Distances appear only after updateLocation has been given a location,
 * and setVenues replaces the list and refreshes.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.external.FoursquareDetails;
import com.mivefen.juliet.external.FoursquareManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

public class FoursquareVenuesAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;

    /**
     * Looked up once; maps a venue's category ID to an icon URL in getView.
     */
    private FoursquareManager foursquareManager;
    /**
     * Null until updateLocation runs; while it is null, every distance label is set to an empty
     * string.
     */
    private Location currentLocation;
    /**
     * The empty initial list is replaced by the constructor argument, which may be null;
     * getVenuesCount treats null as empty.
     */
    private ArrayList<FoursquareDetails> venues = new ArrayList<FoursquareDetails>();

    public FoursquareVenuesAdapter(Context context, ArrayList<FoursquareDetails> results) {
        this.context = context;
        this.venues = results;
        this.foursquareManager = FoursquareManager.getInstance(context);
    }

    /**
     * Does not call notifyDataSetChanged, so new distances appear only when rows are next bound.
     */
    public void updateLocation(Location location) {
        this.currentLocation = location;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // With 3 venues getCount is 4, so positions 0–2 are type 0 and position 3 is type 2.
        int type = getItemViewType(position);

        // A recycled row is reused only when its tag is a ViewHolder of the same type; otherwise
        // it is rebuilt.
        if (row != null) {
            Object tag = row.getTag();
            if (tag != null && (tag instanceof ViewHolder)) {
                holder = (ViewHolder) tag;
                if (holder.type != type) {
                    row = null;
                }
            } else {
                row = null;
            }
        }

        // Only venue rows get a holder set as their tag, so only they pass the recycling check
        // above.
        if(row == null && type == 0) {
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            row = inflater.inflate(R.layout.foursquare_venue_item, parent, false);
            holder.type = type;
            holder.logo = (ImageView)row.findViewById(R.id.storeLogo);
            holder.name = (TextView)row.findViewById(R.id.storeName);
            holder.rating = (TextView)row.findViewById(R.id.storeRating);
            holder.price = (TextView)row.findViewById(R.id.storePrice);
            holder.distance = (TextView)row.findViewById(R.id.storeDistance);
            holder.category = (TextView)row.findViewById(R.id.storeCategory);
            holder.address = (TextView)row.findViewById(R.id.storeAddress);
            row.setTag(holder);
        } else if(row == null && type == 1) {
            TextView searching = new TextView(context);
            float scale = context.getResources().getDisplayMetrics().density;
            // Converts 6 dp to pixels; at density 2.0 this gives 12 px.
            int padding_px = (int) (6 * scale);
            searching.setPadding(padding_px, padding_px, padding_px, padding_px);
            searching.setGravity(Gravity.CENTER);
            searching.setTextSize(16);
            searching.setText(R.string.foursquare_searching_nearby);
            return searching;
        } else if (row == null && type == 2) {
            ImageView footer = new ImageView(context);
            float scale = context.getResources().getDisplayMetrics().density;
            // Converts 10 dp to pixels; at density 1.5 this gives 15 px.
            int padding_px = (int) (10 * scale);
            footer.setPadding(padding_px, padding_px, padding_px, padding_px);
            footer.setImageResource(R.drawable.location_foursquare_powered);
            footer.setBackgroundColor(Color.TRANSPARENT);
            return footer;
        }

        // Reached only for type 0 rows, whose position is always below the venue count.
        FoursquareDetails venue = this.venues.get(position);
        if(venue != null) {
            // A null icon means no known category. Cancelling the request stops a pending Picasso
            // load from this recycled row's previous venue from replacing the default pin.
            String icon = this.foursquareManager.getCategoryIcon(venue.getCategoryID());
            if(icon != null)
                Picasso.with(context).load(icon).error(R.drawable.location_pin_white).into(holder.logo);
            else {
                Picasso.with(context).cancelRequest(holder.logo);
                holder.logo.setImageResource(R.drawable.location_pin_white);
            }
            // Numbering starts at 1, so position 0 shows "1. " before the name.
            holder.name.setText(""+(position+1)+". "+venue.getName());

            if(venue.hasRating()) {
                // "#.0" always keeps one decimal and drops a leading zero: 7 shows "7.0" and 0.5
                // shows ".5".
                DecimalFormat ratingFormat = new DecimalFormat("#.0");
                holder.rating.setText(ratingFormat.format(venue.getRating()));
                holder.rating.setVisibility(View.VISIBLE);
            } else {
                holder.rating.setText("");
                holder.rating.setVisibility(View.GONE);
            }
            if(venue.hasPrice()) {
                // grey out the dollar signs beyond the venue's price tier
                Spannable spans = new SpannableString("$$$$");
                // The price tier is the number of dark signs; price 2 greys characters 2 and 3, so
                // "$$" stays dark and "$$" is greyed.
                spans.setSpan(new ForegroundColorSpan(Color.rgb(220, 220, 220)), venue.getPrice(), spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.price.setText(spans);
                holder.price.setVisibility(View.VISIBLE);
            } else {
                holder.price.setText("");
                holder.price.setVisibility(View.GONE);
            }
            String distanceString = "";
            if(currentLocation != null) {
                // Non-metric users see miles to two decimals, such as "1.23 mi".
                if(!JulietUtilities.isMetric()) {
                    double distance = JulietUtilities.getDistanceInMiles(currentLocation.getLatitude(), currentLocation.getLongitude(), venue.getLatitude(), venue.getLongitude());
                    distanceString = String.format(Locale.getDefault(), "%1$.2f mi", distance);
                } else {
                    double distance = JulietUtilities.getDistanceInMetres(currentLocation.getLatitude(), currentLocation.getLongitude(), venue.getLatitude(), venue.getLongitude());
                    // Metric distances over 1000 m switch to kilometres with one decimal: 1530 m
                    // shows "1.5 km", while 800 m shows "800 m".
                    if(distance > 1000.0) {
                        distanceString = String.format(Locale.getDefault(), "%1$.1f km", distance / 1000.0);
                    } else {
                        distanceString = String.format(Locale.getDefault(), "%1$.0f m", distance);
                    }
                }
            }
            holder.distance.setText(distanceString);
            holder.category.setText(venue.getCategoriesName());
            holder.address.setText(venue.getAddress());
        }

        return row;
    }

    public void setVenues(ArrayList<FoursquareDetails> venues) {
        this.venues = venues;
        this.notifyDataSetChanged();
    }

    public ArrayList<FoursquareDetails> getVenues() {
        return venues;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer; any other position is the placeholder when there
        // are no venues, or a venue row otherwise.
        return (position == getCount()-1 ? 2 : (getVenuesCount() == 0 ? 1 : 0));
    }

    @Override
    public int getViewTypeCount() {
        // Three row kinds let the list recycle venue rows separately from the placeholder and
        // footer.
        return 3;
    }

    @Override
    public int getCount() {
        // a "searching" row when empty, plus the footer row
        int count = getVenuesCount();
        // An empty list still counts one placeholder row, so the total becomes 1 + 1 footer = 2.
        if(count == 0) count += 1;
        return count + 1;
    }

    public int getVenuesCount() {
        return (venues != null ? this.venues.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Valid only for venue positions; the placeholder and footer positions are past the end of
        // the list.
        return venues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row type plus the child views of a venue row, stored as that row's tag.
     */
    static class ViewHolder {
        int type;
        ImageView logo;
        TextView name;
        TextView rating;
        TextView price;
        TextView distance;
        TextView category;
        TextView address;
    }

}
