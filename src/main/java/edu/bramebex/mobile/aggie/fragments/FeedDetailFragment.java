package edu.bramebex.mobile.aggie.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.FeedDetailActivity;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.service.VolleyService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the feed item detail fragments. Reads the feed item from the "feed_item" JSON argument,
 * shows the parts every item has and leaves the rest to {@link #showFeedItem(View)}. All detail
 * fragments share one layout, whose optional views start hidden.
 */
public abstract class FeedDetailFragment extends Fragment {
    private static final String ARG_FEED_ITEM = "feed_item";

    protected FeedItem mFeedItem;

    /**
     * Returns the arguments holding the feed item JSON, for the subclasses' newInstance methods.
     */
    protected static Bundle createArguments(String feedItemJson) {
        Bundle args = new Bundle();
        args.putString(ARG_FEED_ITEM, feedItemJson);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mFeedItem = new FeedItem(new JSONObject(getArguments().getString(ARG_FEED_ITEM)));
        } catch (JSONException e) {
            Log.e("Aggie Mobile", "ERROR: FeedDetailFragment: unable to parse feed item " + e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_detail, container, false);

        // The host must be a FeedDetailActivity, or the cast throws ClassCastException.
        ((FeedDetailActivity) getActivity()).setActionBarTitle(Html.fromHtml(mFeedItem.getTitle()).toString());

        ((TextView) view.findViewById(R.id.feed_detail_title)).setText(Html.fromHtml(mFeedItem.getTitle()));
        ((TextView) view.findViewById(R.id.feed_detail_display_name)).setText(mFeedItem.getDisplayName());
        ((TextView) view.findViewById(R.id.feed_detail_date)).setText(mFeedItem.getRelativeTime());

        showFeedItem(view);

        return view;
    }

    /**
     * Fills the type-specific views of the detail layout.
     */
    protected abstract void showFeedItem(View view);

    /**
     * Shows the HTML in the text view with tappable links. Null, empty and the literal text "null"
     * all leave the view hidden.
     */
    protected void showHtml(View view, int textViewId, String html) {
        if (html == null || "".equals(html) || "null".equals(html)) {
            return;
        }

        TextView textView = (TextView) view.findViewById(textViewId);
        textView.setText(Html.fromHtml(html));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the item's content image, if it has one, through the shared image loader.
     */
    protected void showContentImage(View view) {
        if (mFeedItem.hasContentImage()) {
            NetworkImageView contentImage = (NetworkImageView) view.findViewById(R.id.feed_detail_content_image);
            contentImage.setImageUrl(mFeedItem.getContentImageUrl(), VolleyService.getInstance().getImageLoader());
            contentImage.setVisibility(View.VISIBLE);
        }
    }
}
