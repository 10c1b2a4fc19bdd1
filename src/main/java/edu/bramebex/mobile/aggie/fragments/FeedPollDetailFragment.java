/*
 * Builds a poll detail fragment through createArguments, and lets the base class parse the item
 * and fill the shared views before showFeedItem fills only the content view with the poll link.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.view.View;

import edu.bramebex.mobile.aggie.R;

/**
 * Shows a poll, whose body is the poll link.
 */
public class FeedPollDetailFragment extends FeedDetailFragment {

    public static FeedPollDetailFragment newInstance(String feedItemJson) {
        FeedPollDetailFragment fragment = new FeedPollDetailFragment();
        fragment.setArguments(createArguments(feedItemJson));
        return fragment;
    }

    @Override
    protected void showFeedItem(View view) {
        showHtml(view, R.id.feed_detail_content, mFeedItem.getPollLink());
    }
}
