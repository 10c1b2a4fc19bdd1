/*
 * Shows a paged list of feed items from a feed service, either as a plain feed or as a "happening
 * today" feed that is sorted, grouped under section headers and shown with long sections
 * collapsed. Each start calls refreshFeed, which fills the list from a cached copy and then asks
 * the network for page zero; whether a user is signed in picks the public or the user activity
 * calls. Scrolling to the end of the list loads later pages through the same two loaders. The
 * happening today kind also connects a Google Play services client on resume, asks for fine
 * location permission when needed, takes one location fix and passes it to the host activity.
 * mFeed, the adapter, the page offset and the loading flag are shared by all of these callbacks.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.FeedDetailActivity;
import edu.bramebex.mobile.aggie.adapter.FeedItemAdapter;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.service.CallbackAdapter;
import edu.bramebex.mobile.aggie.service.FeedService;
import edu.bramebex.mobile.aggie.service.PreferenceService;
import edu.bramebex.mobile.aggie.service.TrackingService;
import edu.bramebex.mobile.aggie.service.UserService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The fragment is its own listener for location fixes, permission results, client connection
 * events and list scrolling, so each of those callbacks works directly on the fields below.
 */
public class FeedListFragment extends androidx.fragment.app.ListFragment implements com.google.android.gms.location.LocationListener,
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        AbsListView.OnScrollListener {
    // Request code for the fine location permission
    private static final int HAPPENING_TODAY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 0;
    /**
     * The host activity must implement this for a happening today feed: onCreate casts the context
     * to it and onLocationChanged passes each fix on.
     */
    public interface FeedLocationListener {
        void updateLocation(Location location);
    }

    /**
     * Page size of the plain feed. onScroll also uses it to decide when to load more, for both
     * kinds of feed.
     */
    private static final int DATA_PAGE_LIMIT = 50;
    /**
     * Request limit for the happening today feed, and also the step that onScroll adds to the
     * offset for that feed.
     */
    private static final int DATA_PAGE_LIMIT_HAPPENING_TODAY = 500;
    // Rest api parameters
    private static final String REST_API_BUNDLE_KEY = "rest_api";
    /**
     * Query string sent with every request and passed to the cache calls. For a happening today
     * feed it is the filter query followed by a date range.
     */
    private String mQueryStringParameters;
    /**
     * Re-read on every refresh; null selects the public activity calls, both in refreshFeed and in
     * onScroll.
     */
    private User mUser;
    // Is this a happening today stream
    private boolean mIsHappeningTodayStream;
    private static final String HAPPENING_TODAY_FLAG_KEY = "is_happening_today";
    // Stores the data query for happening today data paging
    private static final String HAPPENING_TODAY_QUERY_KEY = "happening_today_query";
    /**
     * Date range part built by buildDateRangeQuery; setHappeningTodayDate replaces it.
     */
    private String mHappeningTodayQuery;
    // Store any additional filtering that the feed has
    private static final String FEED_FILTER_QUERY_KEY = "feed_filter_query";

    /**
     * Base query without a date range; setHappeningTodayDate appends a new range to it.
     */
    private String mFeedFilterQuery;
    // Last known location
    private Location mLocation;
    /**
     * Day whose events sortAndGroupFeed moves to the top of the list.
     */
    private Date mHappeningTodayDate;
    /**
     * Items and section headers shown by the list, created in onCreate. Every loader clears it on
     * page zero and appends to it on later pages.
     */
    private List<FeedItem> mFeed;
    private FeedLocationListener mHappeningTodayLocationListener;
    // Adapter/data for the view
    private FeedItemAdapter mFeedAdapter;
    /**
     * Offset of the next page request: zero after refreshFeed and advanced in onScroll.
     */
    private int mDataPageOffset;

    /**
     * List size at the last load onScroll triggered; an equal size the next time means the
     * previous page added nothing.
     */
    private int mTotalItemsLoaded;
    /**
     * Set when onScroll starts a page load and cleared by both loader callbacks and by
     * refreshFeed, so onScroll cannot start a second load while one is pending.
     */
    private boolean mIsLoadingMore;
    // A requesting context used for async requests
    private Context mContext;

    /**
     * Built in onCreate only for the happening today feed, then connected in onResume and
     * disconnected in onPause.
     */
    private com.google.android.gms.common.api.GoogleApiClient mGoogleApiClient;
    // Collapsed sections of feed.  Maintains the state
    // to support expand and collapse behaviour of list
    Map<String, ArrayList<FeedItem>> mCollapsedSections;

    // Produces a sorted and grouped feed by the specified date
    // or current date if no date set.
    private void sortAndGroupFeed() {
        if (mHappeningTodayDate == null) {
            mHappeningTodayDate = new Date();
        }

        // The pass below counts only consecutive items with the same section key, so each header's
        // count covers one run of this sorted order.
        Collections.sort(mFeed, new Comparator<FeedItem>() {
            // Order by sort key, then by distance
            @Override
            public int compare(FeedItem i1, FeedItem i2) {
                double distanceA = i1.distanceInMiles(mLocation);
                double distanceB = i2.distanceInMiles(mLocation);

                int typeComparisonResult = i1.getSortKey().compareTo(i2.getSortKey());

                if (typeComparisonResult == 0) {
                    return Double.compare(distanceA, distanceB);
                } else
                    return typeComparisonResult;
            }
        });

        // Starts empty, so the first item that is not on the day opens a section unless its
        // section key is itself empty.
        String sectionBreakKey = "";
        int localHappeningTodayItems = 0;

        // The list changes under this loop. Moving an on-day item from j to the front shifts the
        // earlier items right by one, so j+1 again holds the item that followed it. Inserting a
        // header at j pushes the current item to j+1, where it is visited again, matches
        // sectionBreakKey and is left alone.
        for (int j = 0; j < mFeed.size(); j++) {
            FeedItem record = mFeed.get(j);

            // Set the happening today stream flag
            record.setHappeningTodayPost(true);

            mFeed.set(j, record);
            // On-day items reach the front in reverse of their sorted order: on-day items A then B
            // end up as B, A, ahead of every section.
            if (record.isEventOnDay(mHappeningTodayDate)) {
                record = mFeed.remove(j);
                mFeed.add(0, record);
                localHappeningTodayItems++;
            } else {
                String sectionKey = record.getSectionKey();
                // this is a new section
                if (!sectionKey.equals(sectionBreakKey)) {
                    int itemsInSection = 0;
                    int k = j;
                    // Counts the run that starts at j, leaving out on-day items in it. For
                    // example, a run of five items with one on-day item gives a count of four,
                    // because that item leaves the run when the outer loop reaches it.
                    while (k < mFeed.size() && sectionKey.equals(mFeed.get(k).getSectionKey())) {
                        itemsInSection++;
                        //adjust section count for all day happening today items
                        //that have already been counted and removed from the list.
                        if (mFeed.get(k).isEventOnDay(mHappeningTodayDate)) {
                            itemsInSection--;
                        }
                        k++;
                    }
                    // The header carries the section key and its item count and goes just before
                    // the first item of the run.
                    record = new FeedItem(sectionKey, itemsInSection);
                    //if you reach this block there are normal happening today items
                    mFeed.add(j, record);
                    sectionBreakKey = sectionKey;
                }
            }
        }

        // Added last, at index 0 above the moved items, with their count. It needs mContext, so
        // the fragment must be attached when grouping runs.
        if (localHappeningTodayItems > 0) {
            // add section header for happening today all day section
            mFeed.add(0, new FeedItem(mContext.getString(R.string.feed_happening_today_section_header_all_day), localHappeningTodayItems));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Header rows expand or collapse their section; any other row opens the detail screen,
        // with the item data passed as a string.
        FeedItem item = (FeedItem) getListAdapter().getItem(position);

        if (item.isHappeningTodayHeader()) {
            toggleSectionItems(position, item);
        } else {
            Intent intent = new Intent(mContext, FeedDetailActivity.class);
            intent.putExtra("feed_item", item.getData().toString());
            intent.putExtra("is_happening_today_stream", item.isHappeningTodayPost());
            if (item.hasLocation()) {
                // A distance is sent only when both the item and the device have a location;
                // otherwise the detail screen gets no distance extra.
                if (mLocation != null) {
                    intent.putExtra("happening_today_distance", item.distanceInMiles(mLocation));
                }
            }
            intent.putExtra("feed_item_type", item.getFeedItemType());
            startActivity(intent);
        }
    }

    // Generates date query that can be added to a feed request
    private static String buildDateRangeQuery(Date date) {
        // The 'Z' in the pattern is a quoted literal, so it is printed as is and not taken from
        // the time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTZ"));

        // Start of the range is midnight of the given date, computed in the calendar's default
        // time zone.
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTime(date);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        String startDateQuery = "&esd" + "=" + dateFormat.format(startDate.getTime());

        // endDate is the same calendar object, not a copy. This works only because the start
        // string has already been formatted before its fields move to 23:59:59.999.
        GregorianCalendar endDate = startDate;
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);
        String endDateQuery = "&eed" + "=" + dateFormat.format(endDate.getTime());

        // The result has the form "&esd=<start>&eed=<end>", ready to append to a query string that
        // already has its parameters.
        String dateRange = startDateQuery + endDateQuery;

        return dateRange;
    }

    /**
     * Plain feed: the flag is false, so no grouping, collapse map or location client is set up.
     */
    public static FeedListFragment newInstance(String restApi) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(REST_API_BUNDLE_KEY, restApi);
        bundle.putBoolean(HAPPENING_TODAY_FLAG_KEY, false);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * isFiltered also serves as the happening today flag. Today's date range is always stored, but
     * it is added to the request only when isFiltered is true. The filter key keeps the bare
     * restApi, so setHappeningTodayDate can append new ranges to it.
     */
    public static FeedListFragment newHappeningTodayInstance(String restApi, boolean isFiltered) {
        String happeningTodayDateQuery = buildDateRangeQuery(Calendar.getInstance().getTime());
        String requestQuery = restApi;
        if (isFiltered) {
            requestQuery = restApi + happeningTodayDateQuery;
        }

        FeedListFragment fragment = new FeedListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(HAPPENING_TODAY_FLAG_KEY, isFiltered);
        bundle.putString(HAPPENING_TODAY_QUERY_KEY, happeningTodayDateQuery);
        bundle.putString(FEED_FILTER_QUERY_KEY, restApi);
        bundle.putString(REST_API_BUNDLE_KEY, requestQuery);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment receives scroll events itself, and onScroll drives paging.
        getListView().setOnScrollListener(this);

        getListView().setBackgroundColor(Color.parseColor("#ffffff"));

        setEmptyText(getString(R.string.feed_no_items));
    }

    @Override
    public void onStart() {
        // Runs refreshFeed every time onStart is called, which resets paging to the first page.
        super.onStart();
        refreshFeed();

        TrackingService.getInstance().trackScreen("FeedListFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsHappeningTodayStream) {
            // Location is requested only while the distance preference is on, which it is by
            // default; otherwise mLocation keeps its last value and sorting uses that.
            boolean showDistance = PreferenceService.getInstance().getPreferences().getBoolean("happening_today_show_distance", true);
            if (showDistance) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onPause() {
        // Disconnect the client connected in onResume, so onResume reads the location again.
        if (mIsHappeningTodayStream) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set before onCreate runs, which casts it to the location listener. Every async callback
        // also uses it for adapters, toasts and strings.
        mContext = context;
    }

    /**
     * Resets paging and then loads in two steps: a cached page first, then the network page at
     * offset 0, started from the cached callback whether that callback succeeds or fails.
     */
    public void refreshFeed() {
        mIsLoadingMore = false;
        mTotalItemsLoaded = 0;
        mDataPageOffset = 0;

        // Read on each refresh, so a sign in or sign out takes effect on the next start.
        mUser = UserService.getInstance().getUser();

        if (mUser == null) {
            if (mIsHappeningTodayStream) {
                // The cached happening today page uses the large limit and is grouped and
                // collapsed like the network result, so the list has the same look before the
                // network answers.
                FeedService.getInstance().getCachedHappeningTodayPublicActivities(0, DATA_PAGE_LIMIT_HAPPENING_TODAY, mQueryStringParameters, new ListenerAdapter<FeedItem>() {
                    @Override
                    public void onError() {
                        Log.e("Aggie Mobile", "ERROR: onCreate : FeedService.getInstance().getCachedPublicActivities");
                        loadPublicActivities();
                    }

                    @Override
                    public void onItemsLoaded(List<FeedItem> items) {
                        // The items are grouped before the adapter is told, and collapsing comes
                        // after because it works through the adapter's rows.
                        mFeed.clear();
                        mFeed.addAll(items);

                        sortAndGroupFeed();

                        if (mFeedAdapter == null) {
                            mFeedAdapter = new FeedItemAdapter(mContext,
                                    R.layout.list_item_feed_notification, mFeed);

                            setListAdapter(mFeedAdapter);
                        } else {
                            mFeedAdapter.notifyDataSetChanged();
                        }

                        collapseAllSections();

                        loadPublicActivities();
                    }
                });
            } else {
                // The plain feed is shown in service order, with no grouping or collapsing.
                FeedService.getInstance().getCachedPublicActivities(0, DATA_PAGE_LIMIT, mQueryStringParameters, new ListenerAdapter<FeedItem>() {
                    @Override
                    public void onError() {
                        Log.e("Aggie Mobile", "ERROR: onCreate : FeedService.getInstance().getCachedPublicActivities");
                        loadPublicActivities();
                    }

                    @Override
                    public void onItemsLoaded(List<FeedItem> items) {
                        mFeed.clear();
                        mFeed.addAll(items);

                        if (mFeedAdapter == null) {
                            mFeedAdapter = new FeedItemAdapter(mContext,
                                    R.layout.list_item_feed_notification, mFeed);

                            setListAdapter(mFeedAdapter);
                        } else {
                            mFeedAdapter.notifyDataSetChanged();
                        }

                        loadPublicActivities();
                    }
                });
            }
        } else {
            if (mIsHappeningTodayStream) {
                // Same two-step load as the public branch, but with the signed-in user's
                // activities.
                FeedService.getInstance().getCachedHappeningTodayUserActivities(0, DATA_PAGE_LIMIT_HAPPENING_TODAY, mQueryStringParameters, new ListenerAdapter<FeedItem>() {
                    @Override
                    public void onError() {
                        Log.e("Aggie Mobile", "ERROR: onCreate : FeedService.getInstance().getCachedUserActivities");
                        loadUserActivities(false);
                    }

                    @Override
                    public void onItemsLoaded(List<FeedItem> items) {
                        mFeed.clear();
                        mFeed.addAll(items);

                        sortAndGroupFeed();

                        if (mFeedAdapter == null) {
                            mFeedAdapter = new FeedItemAdapter(mContext,
                                    R.layout.list_item_feed_notification, mFeed);

                            setListAdapter(mFeedAdapter);
                        } else {
                            mFeedAdapter.notifyDataSetChanged();
                        }

                        collapseAllSections();

                        loadUserActivities(false);
                    }
                });
            } else {
                FeedService.getInstance().getCachedUserActivities(0, DATA_PAGE_LIMIT, mQueryStringParameters, new ListenerAdapter<FeedItem>() {
                    @Override
                    public void onError() {
                        Log.e("Aggie Mobile", "ERROR: onCreate : FeedService.getInstance().getCachedUserActivities");
                        loadUserActivities(false);
                    }

                    @Override
                    public void onItemsLoaded(List<FeedItem> items) {
                        mFeed.clear();
                        mFeed.addAll(items);

                        if (mFeedAdapter == null) {
                            mFeedAdapter = new FeedItemAdapter(mContext,
                                    R.layout.list_item_feed_notification, mFeed);

                            setListAdapter(mFeedAdapter);
                        } else {
                            mFeedAdapter.notifyDataSetChanged();
                        }

                        loadUserActivities(false);
                    }
                });
            }
        }
    }

    /**
     * Loads one network page of public activities at mDataPageOffset and merges it into mFeed.
     */
    private void loadPublicActivities() {
        final FeedService feedService = FeedService.getInstance();

        int dataPageLimit = DATA_PAGE_LIMIT;

        if (mIsHappeningTodayStream) {
            dataPageLimit = DATA_PAGE_LIMIT_HAPPENING_TODAY;
        }

        FeedService.getInstance().getPublicActivities(mDataPageOffset, dataPageLimit, mQueryStringParameters, new CallbackAdapter<FeedItem>() {
            @Override
            public void onError() {
                // If no adapter exists yet, whatever mFeed holds (grouped for a happening today
                // feed) is still bound, so the list or its empty text appears. An existing adapter
                // is left as it is.
                if (mFeedAdapter == null) {
                    if (mFeed != null && mIsHappeningTodayStream) {
                        sortAndGroupFeed();
                    }

                    mFeedAdapter = new FeedItemAdapter(mContext,
                            R.layout.list_item_feed_notification, mFeed);

                    setListAdapter(mFeedAdapter);

                    if (mIsHappeningTodayStream) {
                        collapseAllSections();
                    }
                }

                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                Log.e("Aggie Mobile", "ERROR: getPublicActivities");

                // Cleared so that a later scroll to the end can try again.
                mIsLoadingMore = false;
            }

            @Override
            public void onSuccess(List<FeedItem> items) {
                // Page zero replaces the list, including any cached items; later pages are
                // appended.
                if (mDataPageOffset == 0) {
                    mFeed.clear();
                }
                mFeed.addAll(items);

                if (mIsHappeningTodayStream && mDataPageOffset == 0) {
                    // Only page zero is grouped: regrouping would insert headers again around the
                    // headers already in the list.
                    sortAndGroupFeed();
                }

                if (mFeedAdapter == null) {
                    mFeedAdapter = new FeedItemAdapter(mContext,
                            R.layout.list_item_feed_notification, mFeed);

                    setListAdapter(mFeedAdapter);
                } else {
                    mFeedAdapter.notifyDataSetChanged();
                }

                // Later pages are appended ungrouped, so the collapsed sections stay as they are.
                if (mIsHappeningTodayStream) {
                    if (mDataPageOffset == 0) {
                        collapseAllSections();
                    }
                    // The third argument is true only for page zero; items are cached under the
                    // same query string they were requested with.
                    feedService.cacheHappeningTodayActivities(items, mQueryStringParameters, mDataPageOffset == 0);
                } else {
                    feedService.cacheActivities(items, mQueryStringParameters, mDataPageOffset == 0);
                }

                mIsLoadingMore = false;
            }
        });
    }

    /**
     * Same flow as loadPublicActivities, using the user activity call.
     */
    private void loadUserActivities(boolean cached) {
        final FeedService feedService = FeedService.getInstance();

        int dataPageLimit = DATA_PAGE_LIMIT;
        if (mIsHappeningTodayStream) {
            dataPageLimit = DATA_PAGE_LIMIT_HAPPENING_TODAY;
        }

        feedService.getUserActivities(mDataPageOffset, dataPageLimit, mQueryStringParameters, new CallbackAdapter<FeedItem>() {
            @Override
            public void onError() {
                if (mFeedAdapter == null) {
                    if (mFeed != null && mIsHappeningTodayStream) {
                        sortAndGroupFeed();
                    }

                    mFeedAdapter = new FeedItemAdapter(mContext,
                            R.layout.list_item_feed_notification, mFeed);

                    setListAdapter(mFeedAdapter);

                    if (mIsHappeningTodayStream) {
                        collapseAllSections();
                    }
                }

                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                Log.e("Aggie Mobile", "ERROR: getUserActivities");

                mIsLoadingMore = false;
            }

            @Override
            public void onSuccess(List<FeedItem> items) {
                // Page zero replaces the cached items; later pages are appended after the current
                // rows.
                if (mDataPageOffset == 0) {
                    mFeed.clear();
                }
                mFeed.addAll(items);

                if (mIsHappeningTodayStream && mDataPageOffset == 0) {
                    // Grouped only on page zero, for the same reason as in the public loader.
                    sortAndGroupFeed();
                }

                if (mFeedAdapter == null) {
                    mFeedAdapter = new FeedItemAdapter(mContext,
                            R.layout.list_item_feed_notification, mFeed);

                    setListAdapter(mFeedAdapter);
                } else {
                    mFeedAdapter.notifyDataSetChanged();
                }

                // Later pages are appended ungrouped, so the collapsed sections stay as they are.
                if (mIsHappeningTodayStream) {
                    if (mDataPageOffset == 0) {
                        collapseAllSections();
                    }
                    // Caches under mQueryStringParameters, with true marking page zero.
                    feedService.cacheHappeningTodayActivities(items, mQueryStringParameters, mDataPageOffset == 0);
                } else {
                    feedService.cacheActivities(items, mQueryStringParameters, mDataPageOffset == 0);
                }

                mIsLoadingMore = false;
            }
        });
    }

    // Set happening today date filter
    public void setHappeningTodayDate(Date date) {
        // Also sets the day that grouping uses, so the on-day items and the query refer to the
        // same date.
        mHappeningTodayDate = date;
        mHappeningTodayQuery = buildDateRangeQuery(date);
        // Rebuilt from the base filter and the new range, then refreshFeed reloads from offset
        // zero.
        mQueryStringParameters = mFeedFilterQuery + mHappeningTodayQuery;

        refreshFeed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created before any loader runs; the loaders' success callbacks add to it without a null
        // check.
        mFeed = new ArrayList<>();
        mQueryStringParameters = getArguments().getString(REST_API_BUNDLE_KEY);

        // This flag decides grouping, collapsing, the location client, the page size and which
        // cache call is used.
        mIsHappeningTodayStream = getArguments().getBoolean(HAPPENING_TODAY_FLAG_KEY);
        if (mIsHappeningTodayStream) {
            mFeedFilterQuery = getArguments().getString(FEED_FILTER_QUERY_KEY);
            mHappeningTodayQuery = getArguments().getString(HAPPENING_TODAY_QUERY_KEY);
            // The collapse map exists only for this kind of feed; only this path calls
            // collapseAllSections.
            mCollapsedSections = new HashMap<>();

            com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity());
            builder.addApi(com.google.android.gms.location.LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            mGoogleApiClient = builder.build();

            // The host activity receives location updates
            try {
                // This works because onAttach has already set mContext to the host.
                mHappeningTodayLocationListener = (FeedLocationListener) mContext;
            } catch (ClassCastException cce) {
                throw new ClassCastException("activity must implement location listener " + cce);
            }
        }
    }

    /**
     * Collapses a section to its first three rows, or restores the hidden rows, depending on
     * whether the section key is already in mCollapsedSections.
     */
    private void toggleSectionItems(int position, FeedItem selectedItem) {
        // Item count that sortAndGroupFeed stored in the header.
        int itemCount = selectedItem.getNumHappeningTodayEventsForTime();

        // Sections of three items or fewer are always shown in full and never enter the map.
        if (itemCount <= 3) {
            return;
        }

        String sectionKey = selectedItem.getHappeningTodayHeader();

        // First row after the header; from here on, rows belong to this section until the next
        // header.
        int endCollapse = position + 1;
        int itemsVisible = 1;

        // Expand
        if (mCollapsedSections.containsKey(sectionKey)) {
            ArrayList<FeedItem> restoreItems = mCollapsedSections.get(sectionKey);

            for (FeedItem item : restoreItems) {
                // Each stored item is inserted at the same index, just after the three visible
                // rows, so they land in reverse order. For example, stored D, E give E, D; the
                // sort below puts them back in distance order.
                mFeedAdapter.insert(item, endCollapse + 3);
            }
            // Sort inserted items within section
            Collections.sort(mFeed.subList(endCollapse, endCollapse + selectedItem.getNumHappeningTodayEventsForTime()), new Comparator<FeedItem>() {
                @Override
                public int compare(FeedItem lhs, FeedItem rhs) {
                    return Double.compare(lhs.distanceInMiles(mLocation), rhs.distanceInMiles(mLocation));
                }
            });
            mFeedAdapter.notifyDataSetChanged();
            mCollapsedSections.remove(sectionKey);
            selectedItem.setHappeningTodayPostsExpanded(true);
            // Collapse
        } else {
            // Walks the rows after the header up to the next header or the end of the list. The
            // first three stay visible; each later row is removed and stored in order. Because a
            // removal slides the next row into the same index, endCollapse does not advance. For
            // example, in a section of 5, rows 1 to 3 stay and rows 4 and 5 go into the map.
            while (endCollapse < mFeedAdapter.getCount()) {
                FeedItem featureItem = mFeedAdapter.getItem(endCollapse);

                if (featureItem.isHappeningTodayHeader()) {
                    break;
                }

                if (itemsVisible > 3) {
                    mFeedAdapter.remove(mFeedAdapter.getItem(endCollapse));

                    ArrayList<FeedItem> sectionItems = mCollapsedSections.get(sectionKey);

                    if (sectionItems == null) {
                        sectionItems = new ArrayList<FeedItem>();
                    }

                    sectionItems.add(featureItem);
                    // The list is stored under the header text, so expanding the same header finds
                    // these rows.
                    mCollapsedSections.put(sectionKey, sectionItems);
                } else {
                    itemsVisible++;
                    endCollapse++;
                }
            }
            selectedItem.setHappeningTodayPostsExpanded(false);
            mFeedAdapter.notifyDataSetChanged();
        }
    }

    // Collapse all sections of the list view
    private void collapseAllSections() {
        // Clearing first makes every header look expanded, so each toggle below collapses it.
        // Stale keys from an earlier list would otherwise make the toggle expand instead.
        mCollapsedSections.clear();

        // getCount is read again each round because collapsing shrinks the list. Removals only
        // happen after index i, so the loop still reaches every later header.
        for (int i = 0; i < mFeedAdapter.getCount(); i++) {
            FeedItem feedItem = mFeedAdapter.getItem(i);
            if (feedItem.isHappeningTodayHeader()) {
                toggleSectionItems(i, feedItem);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission it is requested first. The location request is then
        // made in onRequestPermissionsResult, or on the next connection if the dialog paused the screen.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The user's answer comes back in onRequestPermissionsResult with this request code.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, HAPPENING_TODAY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            // Uses a default LocationRequest; onLocationChanged removes the updates after the
            // first fix.
            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this);
        }
    }

    // Permission request returns do something with the resulting permission assigned to app
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //switch on the request code to find which permission set was requested
        switch (requestCode) {
            case HAPPENING_TODAY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A permission dialog that paused this screen disconnected the client; onResume
                    // then connects it again and onConnected makes the request.
                    if (mGoogleApiClient.isConnected()) {
                        com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this);
                    }
                } else {
                    // If the permission is not granted proceed without the location info.
                    mLocation = null;
                }
                // Other request codes fall through without any action.
                return;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // On connection failure, distances are computed with no location. Updates can only be
        // removed through a connected client.
        mLocation = null;
        // Calling removeLocationUpdates on a client that is not connected is skipped.
        if (mGoogleApiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        // The listener exists only for the happening today feed, which is also the only kind that
        // connects the client and so receives fixes.
        mHappeningTodayLocationListener.updateLocation(location);

        // One fix per connection. The new location affects later sorting, toggles and clicks, but
        // does not re-sort the list already shown.
        com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {}

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        // Loading starts only when the row count is a multiple of 50, such as 50 or 100. A count
        // like 73 means the last page came back short, so no more pages are requested.
        if (total != 0 && total % DATA_PAGE_LIMIT == 0) {
            // Triggers when the last row is on screen; for example, first 40 plus visible 10
            // equals total 50.
            if (!mIsLoadingMore && (first + visible == total)) {
                mIsLoadingMore = true;
                // The offset advances by the page limit even when no request is sent, so a later
                // refresh must reset it.
                mDataPageOffset += mIsHappeningTodayStream ? DATA_PAGE_LIMIT_HAPPENING_TODAY : DATA_PAGE_LIMIT;
                // Only load another page when the total changed since the last load
                if (mTotalItemsLoaded != total) {
                    // Uses the same user check as the last refresh, since mUser is read only in
                    // refreshFeed.
                    if (mUser == null) {
                        loadPublicActivities();
                    } else {
                        loadUserActivities(true);
                    }
                } else {
                    Toast.makeText(mContext, R.string.feed_no_more_data, Toast.LENGTH_SHORT).show();
                }
                // Recorded after the decision so the next trigger can compare against this count.
                mTotalItemsLoaded = total;
            }
        }
    }
}
