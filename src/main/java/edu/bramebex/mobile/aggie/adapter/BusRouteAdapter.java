/*
 * Turns each BusRoute in the given list into a list row showing the route name plus a localized
 * suffix, tinted with the route's color, above the route description. getView inflates the row
 * layout only when no recycled row is offered, and stores a BusRouteViewHolder in the row's tag so
 * recycled rows skip the findViewById lookups. The context passed in must be an Activity, because
 * getView casts it to one to get the inflater.
 */
package edu.bramebex.mobile.aggie.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.BusRoute;

import java.util.List;

/**
 * An adapter to display bus routes.
 */
public class BusRouteAdapter extends ArrayAdapter<BusRoute> {

    /**
     * Used both to inflate rows and to read the suffix string; it is cast to Activity in getView.
     */
    private Context mContext;
    private int mLayoutResourceId;
    /**
     * The same list handed to ArrayAdapter, read directly by position in getView.
     */
    private List<BusRoute> mBusRoutes;

    public BusRouteAdapter(Context context, int layoutResourceId, List<BusRoute> items) {
        super(context, layoutResourceId, items);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mBusRoutes = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BusRoute busRoute = mBusRoutes.get(position);

        BusRouteViewHolder busRouteHolder;

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views cached; otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);

            busRouteHolder = new BusRouteViewHolder();

            busRouteHolder.routeNameView = (TextView) convertView.findViewById(R.id
                    .list_item_bus_route_name);
            busRouteHolder.descriptionView = (TextView) convertView.findViewById(R.id
                    .list_item_bus_line_description);

            convertView.setTag(busRouteHolder);
        } else {
            busRouteHolder = (BusRouteViewHolder) convertView.getTag();
        }

        // The title is the route name, a space, then the bus_route_name_suffix string, so a route
        // named "A" shows as "A " followed by that suffix.
        StringBuilder buffer = new StringBuilder(busRoute.getName()).append(" ").append(mContext
                .getString(R.string.bus_route_name_suffix));
        busRouteHolder.routeNameView.setText(buffer);

        // The color arrives without the leading '#' that parseColor needs, e.g. "FF0000" becomes
        // "#FF0000"; a null color becomes "#null". An unparseable value is logged, and the name
        // takes the description's plain color rather than a recycled row's route color.
        try {
            String color = busRoute.getColor();
            busRouteHolder.routeNameView.setTextColor(Color.parseColor("#" + color));
        } catch (IllegalArgumentException e) {
            Log.e("Aggie Mobile", "EXCEPTION: IllegalArgumentException", e);
            busRouteHolder.routeNameView.setTextColor(busRouteHolder.descriptionView.getTextColors());
        }

        busRouteHolder.descriptionView.setText(busRoute.getDescription());

        return convertView;
    }

    /**
     * Caches the two TextViews of one row and lives in that row's tag for as long as the row is
     * recycled.
     */
    static class BusRouteViewHolder {
        TextView routeNameView;
        TextView descriptionView;
    }
}
