/*
 * Binds each BusStop in the given list to a two-line row: the route name with " Line" appended,
 * and the stop's description. New rows are inflated from the given layout and tagged with a
 * BusStopViewHolder so recycled rows reuse the views already looked up. The context must be an
 * Activity, because getView casts it to one to get the inflater.
 */
package edu.bramebex.mobile.aggie.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.BusStop;

import java.util.List;

/**
 * An adapter to display bus stops.
 */
public class BusStopAdapter extends ArrayAdapter<BusStop> {

    private Context mContext;
    private int mLayoutResourceId;
    private List<BusStop> mFavoriteBusStops;

    public BusStopAdapter(Context context, int layoutResourceId, List<BusStop> items) {
        super(context, layoutResourceId, items);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mFavoriteBusStops = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BusStop busStop = mFavoriteBusStops.get(position);

        BusStopViewHolder busStopHolder;

        // Only a freshly inflated row needs its views looked up; a recycled one already carries
        // its holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);

            busStopHolder = new BusStopViewHolder();

            busStopHolder.lineNameView = (TextView) convertView.findViewById(R.id
                    .list_item_bus_stop_line_name);
            busStopHolder.nameView = (TextView) convertView.findViewById(R.id
                    .list_item_bus_stop_name);

            convertView.setTag(busStopHolder);
        } else {
            busStopHolder = (BusStopViewHolder) convertView.getTag();
        }

        // The suffix is fixed English text rather than a string resource, so a route named "A"
        // reads "A Line".
        busStopHolder.lineNameView.setText(busStop.getRouteName() + " Line");
        busStopHolder.nameView.setText(busStop.getDescription());

        return convertView;
    }

    /**
     * Holds the two TextViews of one row and is stored as that row's tag.
     */
    static class BusStopViewHolder {
        TextView lineNameView;
        TextView nameView;
    }
}
