/*
 * Fills one feed list row for an event item, reusing a recycled row when one is passed in. On
 * first use the event layout is inflated, and each child view is looked up once into an
 * EventViewHolder that is stored as the row's tag; later calls read that holder back from the tag.
 * Every optional part (content, end date, logo or icon, date or distance, content image) has its
 * visibility set on every call, so a recycled row never shows the previous item's state. Distance
 * needs the user location from MainActivity and a stored preference.
 */
package edu.bramebex.mobile.aggie.feed2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.service.VolleyService;

import java.util.List;

public class EventItemView {
    @SuppressLint("InflateParams")
	static public View getEventView(View itemView, Context context, Typeface iconFont, int position, List<FeedItem> feedItemList) {
		
		// position must be a valid index into feedItemList, or get throws.
		FeedItem item = feedItemList.get(position);
		
		// Stays null unless the context is a MainActivity, and a null location hides the distance
		// further down.
		Location l = null;
		if(context instanceof MainActivity)
			l = ((MainActivity)context).getUserLocation();
		
		EventViewHolder viewHolder;
		
		// A non-null itemView must be a row built by this method, because its tag is cast to
		// EventViewHolder.
		if (itemView == null) {
			
			// The context must be an Activity for this cast. Inflating with a null parent is the
			// reason for the InflateParams suppression.
			itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_feed_event, null);
			viewHolder = new EventViewHolder();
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
			viewHolder.distance = (TextView) itemView
					.findViewById(R.id.list_item_feed_distance);
			viewHolder.displayName = (TextView) itemView
					.findViewById(R.id.list_item_feed_display_name);
			viewHolder.content = (TextView) itemView
					.findViewById(R.id.list_item_feed_content);
			viewHolder.eventLocation = (TextView) itemView
					.findViewById(R.id.list_item_feed_event_location);
			viewHolder.startDate = (TextView) itemView
					.findViewById(R.id.list_item_feed_event_start_date);
			viewHolder.endDate = (TextView) itemView
					.findViewById(R.id.list_item_feed_event_end_date);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (EventViewHolder) itemView.getTag();
		}
		
		viewHolder.title.setText(Html.fromHtml(item.getTitle()));
		viewHolder.date.setText(item.getRelativeTime());
		viewHolder.displayName.setText(item.getDisplayName());
		
    	String content = item.getContent();
		// Reset to VISIBLE first, because a recycled row may have been hidden for an earlier item
		// without content.
		viewHolder.content.setVisibility(View.VISIBLE);
		// Null, empty and the literal text "null" all count as no content.
		if(content == null || "".equals(content) || "null".equals(content))
			viewHolder.content.setVisibility(View.GONE);
		else		
			viewHolder.content.setText(Html.fromHtml(content));
		
		viewHolder.eventLocation.setText(Html.fromHtml("<b>Where:</b> " + item.getEventLocation()));
		viewHolder.startDate.setText(Html.fromHtml("<b>Start:</b> " + item.getEventStartDate(true)));
		String endDate = item.getEventEndDate(true);
		viewHolder.endDate.setVisibility(View.VISIBLE);
		// Only an empty string hides the end line, and the start line takes a bottom padding of 16
		// px in its place. The else branch puts the padding back to 0, so a recycled row does not
		// keep it.
		if("".equals(endDate)) {
			viewHolder.endDate.setVisibility(View.GONE);
			viewHolder.startDate.setPadding(0, 0, 0, 16);
		} else {
			viewHolder.startDate.setPadding(0, 0, 0, 0);
			viewHolder.endDate.setText(Html.fromHtml("<b>End:</b> "
					+ endDate));
		}
		
		// A logo item loads its image from a fixed base URL plus the icon path, through the shared
		// Volley image loader. Otherwise a glyph is drawn in iconFont, and exactly one of the two
		// views stays visible.
		if (item.isLogo()) {
			viewHolder.image
					.setImageUrl("https://newsboard.example"
							+ item.getIcon(), VolleyService.getInstance()
							.getImageLoader());
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.icon.setVisibility(View.GONE);
		} else {
			viewHolder.icon.setTypeface(iconFont);
			viewHolder.icon.setText(item.getIconResourceId());
			try {
				// parseColor throws IllegalArgumentException on an unparseable colour string. That
				// is logged, and the icon keeps its current text colour, which on a recycled row
				// is the previous item's colour.
				viewHolder.icon.setTextColor(Color.parseColor(item.getIconColor()));
			} catch (IllegalArgumentException e) {
				Log.e("Aggie Mobile", "EXCEPTION: IllegalArgumentException", e);
			}
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.image.setVisibility(View.GONE);
		}
		
		// Happening-today posts hide the relative date and may show a distance in its place.
		if(item.isHappeningTodayPost()) {
			viewHolder.date.setVisibility(View.GONE);
			SharedPreferences pref = PreferenceService.getInstance().getPreferences();
            // The preference defaults to true when it was never stored.
            boolean showDistance = pref.getBoolean("happening_today_show_distance", true);
            if(item.hasLocation() && (l != null) && showDistance) {
                // For example, 2.345 miles gives "2.3 mi away". The default locale is used, so the
                // decimal separator can be a comma.
                final String distance = String.format("%.1f mi away", item.distanceInMiles(l));
            	viewHolder.distance.setText(distance);
            	viewHolder.distance.setVisibility(View.VISIBLE);
            }
            else
            	viewHolder.distance.setVisibility(View.GONE);
		}
		else {
			// All other posts show the date and never the distance.
			viewHolder.date.setVisibility(View.VISIBLE);
			viewHolder.distance.setVisibility(View.GONE);
		}
		
		if (item.hasContentImage()) {
			viewHolder.contentImage.setImageUrl(item
					.getContentImageUrl(), VolleyService.getInstance()
					.getImageLoader());
			viewHolder.contentImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.contentImage.setVisibility(View.GONE);
		}
		
		return itemView;
	}
    
    /**
     * View Holder
     */
    static class EventViewHolder {
    	/**
    	 * icon shows a font glyph and image shows a network logo, and binding leaves only one of
    	 * them visible.
    	 */
    	TextView icon;
    	NetworkImageView image;
    	NetworkImageView contentImage;
    	TextView title;
    	TextView date;
    	/**
    	 * Visible only for happening-today posts that have a location, when the user location is
    	 * known and the preference allows it.
    	 */
    	TextView distance;
    	TextView displayName;
    	TextView content;
    	TextView eventLocation;
    	TextView startDate;
    	TextView endDate;
    }
}
