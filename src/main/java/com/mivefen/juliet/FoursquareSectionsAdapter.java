/*
 * Feeds a list view with one row per Foursquare section, followed by a single attribution image
 * row. For each section, getView inflates a row with a name and a logo. Positions 0, 1 and 9 get
 * fixed drawables. Every other section has its ID looked up as a category through the
 * FoursquareManager singleton, and that category's icon is loaded with Picasso.
 * updateListViewWithDataset swaps in a new list and triggers a redraw.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.external.FoursquareCategory;
import com.mivefen.juliet.external.FoursquareManager;
import com.mivefen.juliet.external.FoursquareSection;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

public class FoursquareSectionsAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;

    private List<FoursquareSection> sections;

    public FoursquareSectionsAdapter(Context context, List<FoursquareSection> sections) {
        this.context = context;
        this.sections = sections;
    }

    @Override
    public int getCount() {
        // one extra row for the "powered by Foursquare" footer
        return this.sections.size()+1;
    }

    /**
     * Null-safe count that fixes the footer position; with three sections the footer sits at
     * position 3.
     */
    public int getSectionsCount() {
        return (sections != null ? this.sections.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Only section positions are valid here; the footer position equals sections.size() and is
        // past the end of the list.
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        // Type 1 marks the footer row and type 0 a section row; the type is compared against a
        // recycled holder below.
        int type = (position == this.getSectionsCount() ? 1 : 0);

        // A recycled row is kept only when its tag is a ViewHolder of the same type; any other row
        // is discarded and rebuilt.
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

        if(row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            // The footer is returned at once as a new ImageView with no holder.
            if(position >= sections.size()) {
                ImageView footer = new ImageView(context);
                float scale = context.getResources().getDisplayMetrics().density;
                // Converts 10 dp to pixels; at density 2.0 this gives 20 px of padding on each
                // side.
                int padding_px = (int) (10 * scale);
                footer.setPadding(padding_px, padding_px, padding_px, padding_px);
                footer.setImageResource(R.drawable.location_foursquare_powered);
                return footer;
            } else {
                row = inflater.inflate(R.layout.foursquare_section_item, parent, false);
                holder.type = type;
                holder.name = (TextView)row.findViewById(R.id.sectionName);
                holder.logo = (ImageView)row.findViewById(R.id.sectionLogo);
            }
        }

        // The footer has already returned, so this always binds a section row.
        if(holder.type != 1) {
            FoursquareSection section = sections.get(position);
            if(section != null) {
                holder.name.setText(section.getName());
                // The first two positions and position 9 use fixed icons instead of a category
                // icon.
                if(position == 0)
                    holder.logo.setImageResource(R.drawable.location_nearby_white);
                else if(position == 1)
                    holder.logo.setImageResource(R.drawable.location_trending);
                else if(position == 9)
                    holder.logo.setImageResource(R.drawable.location_best_nearby);
                else {
                    // The section ID is used as a category ID; when no category matches, no icon
                    // is loaded into the logo.
                    String mappedType = section.getID();
                    FoursquareCategory category = FoursquareManager.getInstance(context).findCategoryByID(mappedType);
                    if(category != null)
                        Picasso.with(context).load(category.getIcon()).into(holder.logo);
                }
            }
        }

        return row;
    }

    public void updateListViewWithDataset(ArrayList<FoursquareSection> objects) {
        this.sections = objects;
        this.notifyDataSetChanged();
    }

    /**
     * Caches the row type and the row's name and logo views.
     */
    static class ViewHolder {
        int type;
        TextView name;
        ImageView logo;
    }

}
