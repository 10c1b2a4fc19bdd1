/*
 * Binds the header row of a happening-today time group, reusing a recycled row through a holder
 * kept in its tag. The header always shows the group name. When the group has more than three
 * events, it also shows a toggle text with an expand or collapse arrow, chosen by the item's
 * expanded flag. This code only reads that flag and never changes it.
 */
package edu.bramebex.mobile.aggie.feed2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.FeedItem;

import java.util.List;

public class HappeningTodayHeaderView {
    static public View getHappeningTodayHeaderView(View itemView, Context context, int position, List<FeedItem> feedItemList) {
        // position must index feedItemList, and the item must carry the header fields for its
        // group.
        FeedItem item = feedItemList.get(position);

        HappeningTodayViewHolder viewHolder;

        // A non-null itemView is assumed to be a row made here, since its tag is cast to
        // HappeningTodayViewHolder.
        if (itemView == null) {
        	itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_happening_today_header, null);
        	viewHolder = new HappeningTodayViewHolder();
        	viewHolder.name = (TextView) itemView
        			.findViewById(R.id.list_item_happening_today_header_name);
        	viewHolder.showMore = (TextView) itemView
        			.findViewById(R.id.list_item_happening_today_header_show_more);
        	viewHolder.expand = (ImageView) itemView
        			.findViewById(R.id.list_item_happening_today_header_expand);
        	viewHolder.collapse = (ImageView) itemView
        			.findViewById(R.id.list_item_happening_today_header_collapse);
        	itemView.setTag(viewHolder);
        } 
        else {
        	viewHolder = (HappeningTodayViewHolder) itemView.getTag();
        }
        
        viewHolder.name.setText(item.getHappeningTodayHeader());
        
        // Only groups with more than three events get a toggle, so a group of 3 or fewer hides all
        // three toggle views.
        if(item.getNumHappeningTodayEventsForTime() > 3) {
        	if(item.isHappeningTodayPostsExpanded()) {
        		viewHolder.expand.setVisibility(View.GONE);
        		viewHolder.collapse.setVisibility(View.VISIBLE);
        		viewHolder.showMore.setText(R.string.feed_happening_today_header_show_fewer);
        	}
        	else {
        		// The count is the number of events beyond the first three. For example, 7 events
        		// collapsed gives the show-more text followed by " (4)".
        		String showMoreText = context.getString(R.string.feed_happening_today_header_show_more) 
        								+ " (" + (item.getNumHappeningTodayEventsForTime() - 3) + ")";
        		viewHolder.showMore.setText(showMoreText);
        		viewHolder.expand.setVisibility(View.VISIBLE);
        		viewHolder.collapse.setVisibility(View.GONE);
        	}
        	// Made visible for both the expanded and the collapsed state.
        	viewHolder.showMore.setVisibility(View.VISIBLE);
        }
        else {
        	// All three are hidden explicitly so that a recycled row from a larger group does not
        	// keep its toggle.
        	viewHolder.expand.setVisibility(View.GONE);
        	viewHolder.collapse.setVisibility(View.GONE);
        	viewHolder.showMore.setVisibility(View.GONE);
        }

        return itemView;
    }

    /**
     * View Holder
     */
    private static class HappeningTodayViewHolder {
        /**
         * expand and collapse are alternative arrows, and at most one of them is visible.
         */
        TextView name;
        TextView showMore;
        ImageView expand;
        ImageView collapse;
    }
}
