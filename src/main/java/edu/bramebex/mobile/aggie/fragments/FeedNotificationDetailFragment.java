package edu.bramebex.mobile.aggie.fragments;

import android.view.View;

import edu.bramebex.mobile.aggie.R;

/**
 * Shows a notification: its content, content image, link and attachments.
 */
public class FeedNotificationDetailFragment extends FeedDetailFragment {

    public static FeedNotificationDetailFragment newInstance(String feedItemJson) {
        FeedNotificationDetailFragment fragment = new FeedNotificationDetailFragment();
        fragment.setArguments(createArguments(feedItemJson));
        return fragment;
    }

    @Override
    protected void showFeedItem(View view) {
        showHtml(view, R.id.feed_detail_content, mFeedItem.getContent());
        showContentImage(view);
        // The link is null unless the item has both a url and a name for it.
        showHtml(view, R.id.feed_detail_url, mFeedItem.getUrlHtmlLink());
        showHtml(view, R.id.feed_detail_attachments, mFeedItem.getAttachmentsHtml());
    }
}
