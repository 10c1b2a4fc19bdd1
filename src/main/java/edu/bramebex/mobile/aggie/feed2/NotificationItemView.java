/*
 * Fills one feed list row for a notification item, with the same view-holder reuse as the other
 * feed row builders. On first use it inflates the notification layout and caches its child views
 * in a NotificationViewHolder set as the row's tag; later calls take the holder from the tag.
 * Title, time and sender are always set. Content, the logo or icon, and the content image each
 * have their visibility set on every call, so reused rows carry no stale state.
 */
package edu.bramebex.mobile.aggie.feed2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.service.VolleyService;

import java.util.List;

public class NotificationItemView {
	@SuppressLint("InflateParams")
	static public View getNotificationView(View itemView, Context context, Typeface iconFont, int position, List<FeedItem> feedItemList) {
		
		// position must be a valid index into feedItemList.
		FeedItem item = feedItemList.get(position);
		
		NotificationViewHolder viewHolder;

		// The context must be an Activity. A non-null itemView must carry a NotificationViewHolder
		// tag from an earlier call.
		if (itemView == null) {
			itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_feed_notification, null);
			viewHolder = new NotificationViewHolder();
			viewHolder.icon = (TextView) itemView
					.findViewById(R.id.list_item_feed_icon);
			viewHolder.image = (NetworkImageView) itemView
					.findViewById(R.id.list_item_feed_image);
			viewHolder.contentImage = (NetworkImageView) itemView
					.findViewById(R.id.list_item_feed_content_image);
			viewHolder.title = (TextView) itemView
					.findViewById(R.id.list_item_feed_title);
			viewHolder.date = (TextView) itemView
					.findViewById(R.id.list_item_feed_date);
			viewHolder.displayName = (TextView) itemView
					.findViewById(R.id.list_item_feed_display_name);
			viewHolder.content = (TextView) itemView
					.findViewById(R.id.list_item_feed_content);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (NotificationViewHolder) itemView.getTag();
		}
		
		viewHolder.title.setText(Html.fromHtml(item.getTitle()));
		viewHolder.date.setText(item.getRelativeTime());
		viewHolder.displayName.setText(item.getDisplayName());
		
    	String content = item.getContent();
		// Made visible before the check because a recycled row may have been hidden for an earlier
		// item.
		viewHolder.content.setVisibility(View.VISIBLE);
		// Null, empty and the literal text "null" all hide the content line.
		if(content == null || content.equals("") || content.equals("null"))
			viewHolder.content.setVisibility(View.GONE);
		else
			viewHolder.content.setText(Html.fromHtml((item.getContent())));

		// A logo item fetches its image from a fixed base URL plus the icon path through the
		// shared Volley loader. Other items draw a glyph in iconFont instead.
		if (item.isLogo()) {
			viewHolder.image
					.setImageUrl("https://newsboard.example"
							+ item.getIcon(), VolleyService.getInstance()
							.getImageLoader());
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.icon.setVisibility(View.GONE);
		} 
		else {
			viewHolder.icon.setTypeface(iconFont);
			viewHolder.icon.setText(item.getIconResourceId());
			try {
				// An unparseable colour string makes parseColor throw IllegalArgumentException. It
				// is only logged, so the icon keeps its existing text colour.
				viewHolder.icon.setTextColor(Color.parseColor(item.getIconColor()));
			} 
			catch (IllegalArgumentException e) {
				Log.e("Aggie Mobile", "EXCEPTION: IllegalArgumentException", e);
			}
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.image.setVisibility(View.GONE);
		}

		// The content image is hidden whenever the item has none, which clears any image left from
		// a recycled row.
		if (item.hasContentImage()) {
			viewHolder.contentImage.setImageUrl(item
					.getContentImageUrl(), VolleyService.getInstance()
					.getImageLoader());
			viewHolder.contentImage.setVisibility(View.VISIBLE);
		} 
		else {
			viewHolder.contentImage.setVisibility(View.GONE);
		}
		
		return itemView;
	}
    
    /**
     * View Holder
     */
    static class NotificationViewHolder {
    	/**
    	 * The icon glyph and the network logo are alternatives, and binding shows only one of
    	 * them.
    	 */
    	TextView icon;
    	NetworkImageView image;
    	NetworkImageView contentImage;
    	TextView title;
    	TextView date;
    	TextView displayName;
    	TextView content;
    }
}
