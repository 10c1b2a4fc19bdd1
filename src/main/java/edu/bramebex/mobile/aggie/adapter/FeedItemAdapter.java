/*
 * Lists FeedItem objects of four kinds in one ListView: events, notifications, polls and a
 * "happening today" header. For each position, getView picks a view builder from the feed2 package
 * according to the item's type. Each builder gets the recycled view, the context, the position and
 * the whole list, so it finds its own item. The icon font is loaded once in the constructor and
 * passed to every builder except the header one.
 */
package edu.bramebex.mobile.aggie.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed2.EventItemView;
import edu.bramebex.mobile.aggie.feed2.HappeningTodayHeaderView;
import edu.bramebex.mobile.aggie.feed2.NotificationItemView;
import edu.bramebex.mobile.aggie.feed2.PollItemView;

import java.util.List;

/**
 * An ArrayAdapter implementation for FeedItem objects.
 */
public class FeedItemAdapter extends ArrayAdapter<FeedItem> {

    private Context mContext;
    private List<FeedItem> mFeedItems;
    private Typeface mFont;

    /**
     * Constructor
     * @param context The context
     * @param layoutResourceId The layout resource id
     * @param items The feed items
     */
    public FeedItemAdapter(Context context, int layoutResourceId, List<FeedItem> items) {
        super(context, layoutResourceId, items);

        mContext = context;
        mFeedItems = items;
        mFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

    }

    @Override
    public int getItemViewType(int position) {
        // ListView recycles a row only into a position of the same type, so each builder receives
        // either null or a view that it built earlier.
        return mFeedItems.get(position).getFeedItemType();
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle bin per type and expects getItemViewType to return values
        // from 0 to this count minus one, so feed item types are expected to be 0 through 3.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 1:
                return EventItemView.getEventView(convertView, mContext, mFont, position,
                        mFeedItems);
            case 0:
                return NotificationItemView.getNotificationView(convertView,
                        mContext, mFont, position, mFeedItems);
            case 2:
                return PollItemView.getPollView(convertView, mContext, mFont, position, mFeedItems);
            case 3:
                return HappeningTodayHeaderView.
                        getHappeningTodayHeaderView(convertView, mContext, position, mFeedItems);
            default:
                // Unknown types fall back to the same view as type 0
                return NotificationItemView.getNotificationView(
                        convertView, mContext, mFont, position, mFeedItems);
        }
    }
}
