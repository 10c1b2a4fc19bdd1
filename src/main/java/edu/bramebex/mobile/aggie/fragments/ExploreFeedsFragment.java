/*
 * Shows one tab of feed sources in a two-column grid: either the sources the user subscribes to or
 * the ones left to explore, as chosen by the type in the arguments. Every reload clears the list,
 * fetches the user, and only then asks FeedService for a page, because each source's subscribed
 * flag comes from the user's subscribed IDs. A reload happens on resume and on the search and
 * cancel events from EventBus. Scrolling to the end loads more pages, using the current list size
 * as the skip. A completed subscribe or unsubscribe removes the source from this tab, reports it
 * to the host's listener, and makes onPause clear the feed cache.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.functions.Consumer;

import edu.bramebex.mobile.aggie.EventBus;
import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.adapter.ExploreFeedsAdapter;
import edu.bramebex.mobile.aggie.feed.FeedSource;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.FeedService;
import edu.bramebex.mobile.aggie.service.TrackingService;
import edu.bramebex.mobile.aggie.service.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Fragment} to display the feeds to personalize
 */
public class ExploreFeedsFragment extends Fragment implements ExploreFeedsAdapter.FeedSubscribeClickListener{

    /**
     * Key under which newInstance stores the tab type. onCreate reads it back with getInt, which
     * yields 0 when the key is absent.
     */
    private static final String BUNDLE_ARG_EXPLORE_FEEDS_TYPE = "feed_source_type";
    /**
     * Page size sent with each request; a page shorter than this is the last one.
     */
    private static final int DATA_PAGE_LIMIT = 10;

    private Context mContext = null;

    private RecyclerView mExploreFeedsRecyclerView = null;

    private GridLayoutManager mExploreFeedsGridLayoutManager = null;

    /**
     * The list the adapter shows. Whenever it is empty, loadFeeds replaces it with a new instance
     * and a new adapter, so a reference held elsewhere can go stale.
     */
    private List<FeedSource> mExploreFeedsList = null;
    private ExploreFeedsAdapter mExploreFeedsAdapter = null;

    // this is the listener that listens for changes to the feed list
    private FeedSubscriptionChangeListener mFeedSubscriptionChangeListener = null;

    /**
     * Replaced on every reload. loadFeeds reads its subscribed IDs, so it must be set before
     * loadFeeds runs.
     */
    private User mUser = null;

    /**
     * Holds this same fragment. It is passed to every adapter the fragment creates.
     */
    private Fragment mPersonalizeFeedFragment = null;

    /**
     * Reset in onCreate. It is set only by markSubscriptionChanged after a request completes.
     */
    private boolean mHasSubscriptionChanged = false;

    private int mExploreFeedType = 0; // 1 subscribed sources, 0 sources to explore

    //  data paging variables
    private int mDataSkip = 0;
    /**
     * True from the start of loadFeeds until its callback ends, on success or error. While it is
     * true, the scroll listener asks for no further page.
     */
    private boolean mIsLoading = false;
    /**
     * Recomputed from each response. It is true only when the page came back full.
     */
    private boolean mHasMorePages = false;

    /**
     * The host context is cast to this type in onCreate. It is called after each completed change
     * with the source, whose flag is already updated, and this tab's type.
     */
    public interface FeedSubscriptionChangeListener {
        void onFeedSubscriptionChanged(FeedSource feedSource, int exploreFeedType);
    }

    /**
     * Selects the query request over the plain one in loadFeeds. The search event sets it and the
     * cancel event clears it.
     */
    private boolean isSearching = false;//Variable de búsqueda
    private String mQuery="";//Variable de consulta al servidor

    /**
     * Stores the tab type in the arguments, so the framework can restore it when it recreates the
     * fragment.
     */
    public static ExploreFeedsFragment newInstance(int feedSourceType) {
        ExploreFeedsFragment fragment = new ExploreFeedsFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_ARG_EXPLORE_FEEDS_TYPE, feedSourceType);
        fragment.setArguments(args);

        return fragment;
    }

    public ExploreFeedsFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The cache is cleared only if a subscribe or unsubscribe completed since onCreate.
        if (mHasSubscriptionChanged) {
            // clear the feed cache
            FeedService.getInstance().clearCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Feeds load only after the user is fetched, because loadFeeds reads the user's
        // subscriptions. They load again from the first page, as after a search.
        mDataSkip = 0;
        mExploreFeedsList.clear();
        // Every row is gone at this point, so the first page that arrives rebuilds the adapter in
        // loadFeeds.
        mExploreFeedsAdapter.notifyDataSetChanged();
        loadUser();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logged under the same screen name that onSubscribeClick uses for its event.
        TrackingService.getInstance().trackScreen("PersonalizeFeedFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore_feeds, container, false);

        mExploreFeedsRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_explore_feeds_recyclerview);

        // Two columns. The scroll listener reads the first visible position from this manager.
        mExploreFeedsGridLayoutManager = new GridLayoutManager(getContext(), 2);
        mExploreFeedsRecyclerView.setLayoutManager(mExploreFeedsGridLayoutManager);

        // Starts empty. Rows arrive only after a reload fetches the user and then a page.
        mExploreFeedsList = new ArrayList<>();
        // mPersonalizeFeedFragment is this fragment, set in onCreate before onCreateView runs.
        mExploreFeedsAdapter = new ExploreFeedsAdapter(mExploreFeedsList, mPersonalizeFeedFragment);
        mExploreFeedsRecyclerView.setAdapter(mExploreFeedsAdapter);

        mExploreFeedsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Example: totalItemCount 20, visibleItemCount 6, pastVisibleItems 14: 6 + 14 >=
                // 20, so after a full page the skip becomes 20 and the next page loads. The skip is
                // the count shown, since a source moved to the other tab has left this tab's list
                // on the server too. After a short last page nothing more is requested.
                if (dy > 0) //check for scroll down
                {
                    // Counts only the rows currently laid out on screen, not the whole list.
                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = mExploreFeedsGridLayoutManager.getItemCount();
                    int pastVisibleItems = mExploreFeedsGridLayoutManager.findFirstVisibleItemPosition();

                    // Keeps a burst of scroll events from starting overlapping requests for the
                    // same skip.
                    if (!mIsLoading) {
                        if ( totalItemCount!=0 && mHasMorePages && ((visibleItemCount + pastVisibleItems) >= totalItemCount)) {
                            // load the next page
                            mDataSkip = totalItemCount;

                            loadFeeds();
                        }
                    }
                }
            }
        });

        /**
         * METODO PARA SUSCRIBIRSE AL EVENTO DE BUSQUEDA
         */
        EventBus.subscribe(0, this, new Consumer<Object>() {
            @Override
            public void accept(Object data) {
                // Only a String payload starts a search. It becomes the query, and the list
                // restarts from the first page through loadUser.
                if (data instanceof String) {
                    mQuery = data.toString();
                    isSearching = true;
                    mDataSkip = 0;
                    mExploreFeedsList.clear();
                    mExploreFeedsAdapter.notifyDataSetChanged();
                    loadUser();
                }
            }
        });

        /**
         * METODO PARA SUSCRIBIRSE AL EVENTO DE CANCELAR LA BUSQUEDA
         */
        EventBus.subscribe(1, this, new Consumer<Object>() {
            @Override
            public void accept(Object data) {
                // Any payload cancels the search: the query is emptied and the unfiltered first
                // page is fetched again.
                mQuery = "";
                isSearching = false;
                mDataSkip = 0;
                mExploreFeedsList.clear();
                mExploreFeedsAdapter.notifyDataSetChanged();
                loadUser();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for toasts and for the listener cast in onCreate, which runs after onAttach.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHasSubscriptionChanged = false;
        mPersonalizeFeedFragment = this;

        // load the bundled data
        Bundle args = getArguments();
        // Decides both the list name that loadFeeds requests and which sources it keeps.
        mExploreFeedType = args.getInt(BUNDLE_ARG_EXPLORE_FEEDS_TYPE);

        try {
            // If the cast fails, the error is logged and the listener stays null.
            mFeedSubscriptionChangeListener = (FeedSubscriptionChangeListener)mContext;
        }
        catch (ClassCastException cce) {
            Log.v("Aggie Mobile", "ERROR : must implement feed subscription change listener " + cce);
        }
    }

    /**
     * Sends the opposite of the source's current state to FeedService. The tracking event is
     * logged at once, before the request completes.
     */
    @Override
    public void onSubscribeClick(final FeedSource feedSource) {
        if (feedSource.isSubscribed()) {
            FeedService.getInstance().unsubscribeSource(feedSource, new CallbackAdapter<Void>() {
                @Override
                public void onComplete() {
                    // Set only on success, so onPause clears the cache just when something
                    // actually changed.
                    markSubscriptionChanged();

                    // update the UI
                    feedSource.setSubscribed(false);

                    // The index is read before removal so that notifyItemRemoved targets the row
                    // that disappears.
                    int index = mExploreFeedsList.indexOf(feedSource);

                    mExploreFeedsList.remove(feedSource);
                    mExploreFeedsAdapter.notifyItemRemoved(index);

                    mFeedSubscriptionChangeListener.onFeedSubscriptionChanged(feedSource, mExploreFeedType);
                }

                @Override
                public void onError() {
                    // On failure, the source's flag and the list are left as they were.
                    Toast.makeText(mContext,
                            R.string.feed_personalize_error_saving_change, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            FeedService.getInstance().subscribeSource(feedSource, new CallbackAdapter<Void>() {
                @Override
                public void onComplete() {
                    markSubscriptionChanged();

                    // update the UI
                    feedSource.setSubscribed(true);

                    // A newly subscribed source no longer matches this tab's filter, so its row is
                    // removed just as on unsubscribe.
                    int index = mExploreFeedsList.indexOf(feedSource);

                    mExploreFeedsList.remove(feedSource);
                    mExploreFeedsAdapter.notifyItemRemoved(index);

                    mFeedSubscriptionChangeListener.onFeedSubscriptionChanged(feedSource, mExploreFeedType);
                }

                @Override
                public void onError() {
                    Toast.makeText(mContext,
                            R.string.feed_personalize_error_saving_change, Toast.LENGTH_SHORT).show();
                }
            });
        }

        TrackingService.getInstance().trackEvent("PersonalizeFeedFragment", "onFeedSubscribeClicked", "changed_source_subscription");
    }

    public void markSubscriptionChanged() {
        mHasSubscriptionChanged = true;
    }

    /**
     * Fetches the user again on every reload, then chains into loadFeeds from onItem. On error, no
     * page is requested.
     */
    private void loadUser() {
        UserService.getInstance().fetchUser(new CallbackAdapter<User>() {
            @Override
            public void onItem(User data) {
                mUser = data;

                // load the feeds after the user is found
                loadFeeds();
            }

            @Override
            public void onError() {
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Requests one page at mDataSkip of DATA_PAGE_LIMIT items, from the list named by the tab
     * type.
     */
    private void loadFeeds() {
        mIsLoading = true;

        // the type of sources to load
        String sourceType = "explore";
        if (mExploreFeedType == 1) {
            sourceType = "subscribed";
        }
        // load the list of feed sources from the server
        CallbackAdapter callback = new CallbackAdapter<FeedSource>() {

            @Override
            public void onSuccess(List<FeedSource> items) {
                boolean includeFeed = true;
                List<FeedSource> list = new ArrayList<>();
                // Based on the raw page size before filtering. Example: 10 items come back and
                // only 7 pass the filter; another page is still requested on scroll.
                mHasMorePages = items.size() == DATA_PAGE_LIMIT;

                for (FeedSource feed : items) {
                    // Each source's flag is set from the user's subscribed IDs before filtering.
                    feed.setSubscribed(mUser.getSubscribedSourceIds().contains(feed.getId()));
                    // Reset for each item. An item is kept only when its subscribed state matches
                    // the tab; for example, a subscribed source is dropped in tab 0.
                    includeFeed = false;

                    // filter the feeds to be displayed
                    if (feed.isSubscribed()) {
                        if (mExploreFeedType == 1) {
                            includeFeed = true;
                        }
                    }
                    else {
                        if (mExploreFeedType == 0) {
                            includeFeed = true;
                        }
                    }

                    if (includeFeed) {
                        list.add(feed);
                    }
                }

                // An empty list means this is the first page, so a new list and adapter replace
                // the old ones. Later pages are appended to the same list.
                if (mExploreFeedsList == null || mExploreFeedsList.isEmpty()) {
                    mExploreFeedsList = new ArrayList<>(list);
                    mExploreFeedsAdapter = new ExploreFeedsAdapter(mExploreFeedsList, mPersonalizeFeedFragment);
                    mExploreFeedsRecyclerView.setAdapter(mExploreFeedsAdapter);
                }
                else {
                    mExploreFeedsList.addAll(list);

                    // already have an instance of the adapter, just update it
                    mExploreFeedsAdapter.notifyDataSetChanged();
                }

                mIsLoading = false;
            }

            @Override
            public void onError() {
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();

                Log.e("Aggie Mobile", "ERROR: loadPersonalizeFeedItems");

                // Cleared on error too, so scrolling can try the same skip again.
                mIsLoading = false;
            }
        };

        // while searching, load the sources matching the query
        if (isSearching){
            FeedService.getInstance().getActivitySourcesQuery(mDataSkip,DATA_PAGE_LIMIT,sourceType,mQuery,callback);
        }else {
            FeedService.getInstance().getActivitySources(mDataSkip, DATA_PAGE_LIMIT,
                    sourceType, callback);
        }
    }

    /**
     * Inserts the source at the top only when its subscribed flag matches this tab; otherwise
     * nothing happens. Callers must set the flag beforehand.
     */
    public void prependFeed(FeedSource feedSource) {
        boolean prependFeed = false;

        if (feedSource.isSubscribed()) {
            if (mExploreFeedType == 1) {
                prependFeed = true;
            }
        }
        else {
            if (mExploreFeedType == 0) {
                prependFeed = true;
            }
        }

        if (prependFeed) {
            mExploreFeedsList.add(0, feedSource);
            mExploreFeedsAdapter.notifyItemInserted(0);

            // Scrolls up so the inserted row is visible.
            mExploreFeedsRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends this fragment's subscriptions to EventBus.
        EventBus.unsubscribe(this);
    }
}
