package edu.bramebex.mobile.aggie.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.service.PreferenceService;

/**
 * Shows an event: the notification parts plus where and when it takes place, and for the
 * happening stream the distance passed in by the feed list.
 */
public class FeedEventDetailFragment extends FeedNotificationDetailFragment {
    private static final String ARG_IS_HAPPENING_TODAY_STREAM = "is_happening_today_stream";
    private static final String ARG_HAPPENING_TODAY_DISTANCE = "happening_today_distance";

    public static FeedEventDetailFragment newInstance(String feedItemJson) {
        FeedEventDetailFragment fragment = new FeedEventDetailFragment();
        fragment.setArguments(createArguments(feedItemJson));
        return fragment;
    }

    public static FeedEventDetailFragment newInstance(String feedItemJson, boolean isHappeningTodayStream) {
        FeedEventDetailFragment fragment = newInstance(feedItemJson);
        fragment.getArguments().putBoolean(ARG_IS_HAPPENING_TODAY_STREAM, isHappeningTodayStream);
        return fragment;
    }

    public static FeedEventDetailFragment newInstance(String feedItemJson, boolean isHappeningTodayStream,
                                                      double distanceMiles) {
        FeedEventDetailFragment fragment = newInstance(feedItemJson, isHappeningTodayStream);
        fragment.getArguments().putDouble(ARG_HAPPENING_TODAY_DISTANCE, distanceMiles);
        return fragment;
    }

    @Override
    protected void showFeedItem(View view) {
        super.showFeedItem(view);

        showHtml(view, R.id.feed_detail_event_location, "<b>Where:</b> " + mFeedItem.getLocationHtml());
        showHtml(view, R.id.feed_detail_event_start_date, "<b>Start:</b> " + mFeedItem.getEventStartDate(true));
        // A missing end date comes back as "", and then the End line stays hidden.
        String endDate = mFeedItem.getEventEndDate(true);
        if (!"".equals(endDate)) {
            showHtml(view, R.id.feed_detail_event_end_date, "<b>End:</b> " + endDate);
        }

        // As in the feed list, the distance is shown only for the happening stream, only when one
        // was passed in, and only while the preference (default true) allows it.
        Bundle args = getArguments();
        boolean showDistance = PreferenceService.getInstance().getPreferences()
                .getBoolean("happening_today_show_distance", true);
        if (args.getBoolean(ARG_IS_HAPPENING_TODAY_STREAM) && args.containsKey(ARG_HAPPENING_TODAY_DISTANCE)
                && showDistance) {
            // For example, 1.26 miles becomes "1.3 mi away".
            TextView distance = (TextView) view.findViewById(R.id.feed_detail_distance);
            distance.setText(String.format("%.1f mi away", args.getDouble(ARG_HAPPENING_TODAY_DISTANCE)));
            distance.setVisibility(View.VISIBLE);
        }
    }
}
