/*
 * Shows campus locations as icon-and-name rows and narrows them by a typed search string. The
 * constructor's list is kept as the full set, and a second reference holds what is shown. getItem,
 * getCount and getView all read the shown list, so the display follows the filter. LocationFilter
 * builds the matching list in performFiltering and swaps it in with publishResults, which
 * refreshes the list. Until a filter is applied, both references point to the same list.
 */
package edu.bramebex.mobile.aggie.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.CampusLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An adapter to display and filter locations.
 */
public class LocationSearchAdapter extends ArrayAdapter<CampusLocation> implements Filterable {

    private Context mContext;
    private int mLayoutResourceId;
    /**
     * The unfiltered source that every search runs against.
     */
    private List<CampusLocation> mLocations;
    /**
     * What the adapter currently shows; each filter result replaces this reference rather than
     * modifying the list.
     */
    private List<CampusLocation> mFilteredLocations;
    private Filter mFilter;

    /**
     * Constructor
     * @param context The context
     * @param layoutResourceId The layout resource id
     * @param locations The locations
     */
    public LocationSearchAdapter(Context context, int layoutResourceId,
                                 List<CampusLocation> locations) {
        super(context, layoutResourceId, locations);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mLocations = locations;
        mFilteredLocations = locations;
    }

    @Override
    public CampusLocation getItem(int position) {
        return mFilteredLocations.get(position);
    }

    @Override
    public int getCount() {
        return mFilteredLocations.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so every search goes through the same
        // LocationFilter.
        if (mFilter == null) {
            mFilter = new LocationFilter();
        }

        return mFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final CampusLocation location = mFilteredLocations.get(position);

        LocationViewHolder locationHolder = null;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);

            locationHolder = new LocationViewHolder();

            locationHolder.imageView = (ImageView) convertView.findViewById(R.id
                    .list_item_location_search_image);
            locationHolder.titleView = (TextView) convertView.findViewById(R.id
                    .list_item_location_search_title);

            convertView.setTag(locationHolder);
        } else {
            locationHolder = (LocationViewHolder) convertView.getTag();
        }

        locationHolder.imageView.setImageResource(location.getIconResource());
        locationHolder.titleView.setText(location.getName());

        return convertView;
    }

    private static class LocationViewHolder {
        ImageView imageView;
        TextView titleView;
    }

    private class LocationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new Filter.FilterResults();

            // A null or empty query restores the full list in its original, unsorted order.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = mLocations;
                filterResults.count = mLocations.size();
            } else {
                // Matching is a case-insensitive substring test, not a prefix test: "hall" matches
                // both "Kemper Hall" and "Hallway Annex".
                String prefixString = constraint.toString().toLowerCase();

                List<CampusLocation> values = new ArrayList<>();
                for (CampusLocation location : mLocations) {
                    String valueText = location.getName().toLowerCase();

                    if (valueText.contains(prefixString)) {
                        values.add(location);
                    }
                }

                // Matches are sorted with String.compareTo, which is case-sensitive, so "Zeta"
                // sorts ahead of "alpha".
                Collections.sort(values, new Comparator<CampusLocation>() {
                    @Override
                    public int compare(CampusLocation location1, CampusLocation location2) {
                        return location1.getName().compareTo(location2.getName());
                    }
                });

                filterResults.values = values;
                filterResults.count = values.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android calls this on the UI thread after performFiltering has run on a worker
            // thread; values always holds the list that performFiltering set, so the cast holds.
            mFilteredLocations = (List<CampusLocation>) results.values;
            notifyDataSetChanged();
        }
    }
}
