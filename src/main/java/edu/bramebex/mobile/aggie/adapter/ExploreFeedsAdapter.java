/*
 * Shows each FeedSource as a card in a RecyclerView with its name, source label, a logo or font
 * icon, and one of three states: subscribe, unsubscribe or required. onCreateViewHolder inflates
 * the card, ExploreFeedViewHolder looks up its views once, and onBindViewHolder fills them for the
 * feed at a position. Clicks on the subscribe and unsubscribe buttons go to the
 * FeedSubscribeClickListener, which is the fragment passed to the constructor. One icon font is
 * loaded from assets in the constructor and reused for every card.
 */
package edu.bramebex.mobile.aggie.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.FeedSource;
import edu.bramebex.mobile.aggie.service.VolleyService;

import java.util.List;

/**
 * An adapter to display all explore feeds.
 */
public class ExploreFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<FeedSource> mExploreFeedsList;

    /**
     * Loaded once so that binds do not create a new Typeface each time; applied to the icon text
     * only when a feed has no logo.
     */
    private Typeface mFont;

    /**
     * The constructor's fragment, cast to the interface; it stays null if that cast fails.
     */
    private FeedSubscribeClickListener mFeedSubscribeClickListener;

    /**
     * Constructor
     * @param exploreFeeds The list of explore feeds
     * @param fragment The fragment
     */
    public ExploreFeedsAdapter(final List<FeedSource> exploreFeeds, final Fragment fragment) {
        mExploreFeedsList = exploreFeeds;

        mFont = Typeface.createFromAsset(fragment.getContext().getAssets(), "fontawesome-webfont" +
                ".ttf");

        // If the fragment does not implement FeedSubscribeClickListener the cast throws; the
        // exception is caught and logged at verbose level, so construction still completes.
        try {
            mFeedSubscribeClickListener = (FeedSubscribeClickListener) fragment;
        } catch (ClassCastException e) {
            Log.v("Aggie Mobile", "ERROR : must implement FeedSubscribeClickListener " + e);
        }
    }

    @Override
    public int getItemCount() {
        return mExploreFeedsList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are reused across positions, so every view below is set on each bind, and the
        // click listeners are replaced so they capture the current feed.
        final FeedSource feedSource = mExploreFeedsList.get(position);
        ExploreFeedViewHolder exploreFeedViewHolder = (ExploreFeedViewHolder) holder;

        exploreFeedViewHolder.nameView.setText(feedSource.getName());

        exploreFeedViewHolder.labelView.setText(feedSource.getSourceLabelName());

        if (exploreFeedViewHolder.subscribeView != null) {
            // Both buttons call the same callback with the bound feed; deciding between
            // subscribing and unsubscribing is left to the listener.
            exploreFeedViewHolder.subscribeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mFeedSubscribeClickListener.onSubscribeClick(feedSource);
                }
            });
        }

        if (exploreFeedViewHolder.unsubscribeView != null) {
            exploreFeedViewHolder.unsubscribeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mFeedSubscribeClickListener.onSubscribeClick(feedSource);
                }
            });
        }

        // One of the three buttons ends up visible: a subscribed required feed shows only
        // "required", a subscribed optional feed shows only unsubscribe, and an unsubscribed feed
        // shows only subscribe, whether or not it is required.
        if (feedSource.isSubscribed()) {
            if (feedSource.isRequired()) {
                exploreFeedViewHolder.subscribeView.setVisibility(View.GONE);
                exploreFeedViewHolder.unsubscribeView.setVisibility(View.GONE);
                exploreFeedViewHolder.requiredView.setVisibility(View.VISIBLE);
            } else {
                exploreFeedViewHolder.subscribeView.setVisibility(View.GONE);
                exploreFeedViewHolder.unsubscribeView.setVisibility(View.VISIBLE);
                exploreFeedViewHolder.requiredView.setVisibility(View.GONE);
            }
        } else {
            exploreFeedViewHolder.subscribeView.setVisibility(View.VISIBLE);
            exploreFeedViewHolder.unsubscribeView.setVisibility(View.GONE);
            exploreFeedViewHolder.requiredView.setVisibility(View.GONE);
        }

        // Logo feeds load an image through the shared Volley image loader, using the feed's icon
        // path appended to a fixed host; other feeds draw a glyph from the icon font instead. Only
        // one of the two views is left visible.
        if (feedSource.isLogo()) {
            exploreFeedViewHolder.imageView
                    .setImageUrl("https://aggiefeed.bramebex.edu" + feedSource.getIcon(),
                            VolleyService.getInstance().getImageLoader());

            exploreFeedViewHolder.imageView.setVisibility(View.VISIBLE);
            exploreFeedViewHolder.iconView.setVisibility(View.GONE);
        } else {
            exploreFeedViewHolder.iconView.setTypeface(mFont);
            exploreFeedViewHolder.iconView.setText(feedSource.getIconResourceId());

            try {
                String color = feedSource.getIconColor();
                // Unlike the bus route color, this value is parsed as given, so it must be a
                // '#'-prefixed value or a color name that parseColor knows. If parsing fails, the
                // error is logged and the icon keeps whatever text color the reused view last had.
                exploreFeedViewHolder.iconView.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Log.e("Aggie Mobile", "EXCEPTION: IllegalArgumentException", e);
            }

            exploreFeedViewHolder.imageView.setVisibility(View.GONE);
            exploreFeedViewHolder.iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card uses the same layout, so viewType is not consulted.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_explore_feeds,
                parent, false);
        return new ExploreFeedViewHolder(v);
    }

    /**
     * A view holder for explore feeds items.
     */
    public static class ExploreFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled once in the constructor and overwritten by onBindViewHolder each time the holder
         * is reused.
         */
        public NetworkImageView imageView;
        public TextView iconView;
        public TextView nameView;
        public TextView labelView;
        public TextView subscribeView;
        public TextView unsubscribeView;
        public TextView requiredView;

        public ExploreFeedViewHolder(View v) {
            super(v);

            imageView = (NetworkImageView) v.findViewById(R.id.card_view_explore_feeds_image);
            iconView = (TextView) v.findViewById(R.id.card_view_explore_feeds_icon);
            nameView = (TextView) v.findViewById(R.id.card_view_explore_feeds_name);
            labelView = (TextView) v.findViewById(R.id.card_view_explore_feeds_label);
            subscribeView = (TextView) v.findViewById(R.id.card_view_explore_feeds_subscribe);
            unsubscribeView = (TextView) v.findViewById(R.id.card_view_explore_feeds_unsubscribe);
            requiredView = (TextView) v.findViewById(R.id.card_view_explore_feeds_required);
        }
    }

    /**
     * Interface to handle clicks to subscribe or unsubscribe to explore feeds.
     */
    public interface FeedSubscribeClickListener {
        /**
         * Handles the click of the subscribe/unsubscribe button
         * @param feed The feed to subscribe or unsubscribe to
         */
        void onSubscribeClick(final FeedSource feed);
    }
}
