/*
 * Fills one feed list row for a poll item, reusing a recycled row through a PollViewHolder kept in
 * its tag. The poll link is rendered as HTML in the content line with link movement, so its
 * anchors respond to taps. The row's children are blocked from focus. The row has no content
 * image, and the content line is never hidden.
 */
package edu.bramebex.mobile.aggie.feed2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.service.VolleyService;

import java.util.List;

public class PollItemView {
	@SuppressLint("InflateParams")
	static public View getPollView(View itemView, Context context, Typeface iconFont, int position, List<FeedItem> feedItemList) {
		
		// position must be a valid index into feedItemList.
		FeedItem item = feedItemList.get(position);
		
		PollViewHolder viewHolder;

		// A non-null itemView must be a row made by this method, because its tag is cast to
		// PollViewHolder.
		if (itemView == null) {
			// The context must be an Activity. The inflate uses a null parent, hence the
			// InflateParams suppression.
			itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_feed_poll, null);
			viewHolder = new PollViewHolder();
			viewHolder.icon = (TextView) itemView
					.findViewById(R.id.list_item_feed_icon);
			viewHolder.image = (NetworkImageView) itemView
					.findViewById(R.id.list_item_feed_image);
			viewHolder.title = (TextView) itemView
					.findViewById(R.id.list_item_feed_title);
			viewHolder.date = (TextView) itemView
					.findViewById(R.id.list_item_feed_date);
			viewHolder.displayName = (TextView) itemView
					.findViewById(R.id.list_item_feed_display_name);
			viewHolder.content = (TextView) itemView
					.findViewById(R.id.list_item_feed_content);
			itemView.setTag(viewHolder);
		} 
		else {
			viewHolder = (PollViewHolder) itemView.getTag();
		}
		
		viewHolder.title.setText(Html.fromHtml(item.getTitle()));
		viewHolder.date.setText(item.getRelativeTime());
		viewHolder.displayName.setText(item.getDisplayName());
		
		// The poll link text is parsed as HTML, so anchor tags become clickable spans.
		viewHolder.content.setText(Html.fromHtml(item.getPollLink()));
		// LinkMovementMethod is what dispatches taps on those spans. Without it the link renders
		// but does nothing when tapped.
		viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());

        // Keep the row's child views from taking focus
        ((ViewGroup) itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// A logo item loads its image from a fixed base URL plus the icon path via the shared
		// Volley loader. Otherwise a glyph is drawn in iconFont.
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
				// On IllegalArgumentException from parseColor, only a log entry is written, and
				// the icon keeps its current text colour.
				viewHolder.icon.setTextColor(Color.parseColor(item.getIconColor()));
			} catch (IllegalArgumentException e) {
				Log.e("Aggie Mobile", "EXCEPTION: IllegalArgumentException", e);
			}
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.image.setVisibility(View.GONE);
		}
		return itemView;
	}
	
	/**
     * View Holder
     */
    static class PollViewHolder {
    	/**
    	 * image is a network logo and icon a font glyph, and only one is visible after binding.
    	 */
    	TextView icon;
    	NetworkImageView image;
    	TextView title;
    	TextView date;
    	TextView displayName;
    	TextView content;
    }
}
