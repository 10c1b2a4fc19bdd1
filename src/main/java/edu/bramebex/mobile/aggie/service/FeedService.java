/*
 * Fetches campus bulletin feed data over HTTP and reads and writes the local feed cache. Most
 * network methods build a gzip JSON array request, parse every array element into a FeedSource or
 * FeedItem and report through the Callback. The subscription methods use a plain string request
 * instead. Each network method enqueues on the shared VolleyService queue and then calls
 * TrackingService.trackEvent. Authorized requests take the token from the user that UserService
 * returns at call time. The cache methods pass straight through to the DataSource that getInstance
 * obtains from DbService, which is held in a static field.
 */
package edu.bramebex.mobile.aggie.service;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import edu.bramebex.mobile.aggie.data.DataSource;
import edu.bramebex.mobile.aggie.data.ResultListener;
import edu.bramebex.mobile.aggie.feed.FeedItem;
import edu.bramebex.mobile.aggie.feed.FeedSource;
import edu.bramebex.mobile.aggie.feed.User;
import edu.bramebex.mobile.aggie.volley.GzipJsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedService {

    private static FeedService feedServiceInstance = null;
    /**
     * Set only inside getInstance, together with the first instance, so it is assigned before any
     * caller can hold a FeedService and use the cache methods.
     */
    private static DataSource mDataSource;

    private FeedService(){}

    /**
     * Lazily creates the single instance on the first call; later calls return the same object
     * without fetching the data source again.
     */
    public static FeedService getInstance(){
        if (feedServiceInstance == null){
            feedServiceInstance = new FeedService();
            mDataSource = DbService.getInstance().getDataSource();
        }
        return feedServiceInstance;
    }

    /**
     * Stores sources through saveSFeedItems, tagged with sourceIdList; replace is passed through
     * unchanged.
     */
    public void cacheSources(List<FeedItem> sourceList, String sourceIdList, boolean replace) {
        mDataSource.saveSFeedItems(sourceList, sourceIdList, replace);
    }

    /**
     * Writes through saveHFeedItems, the same data source call that cacheHappeningTodayActivities
     * makes, so the two differ only in what the caller passes as the second argument.
     */
    public void cacheActivities(List<FeedItem> feedItemList, String sourceIdList, boolean replace) {
        mDataSource.saveHFeedItems(feedItemList, sourceIdList, replace);
    }

    /**
     * Writes type "h" rows, the ones getCachedHappeningTodayPublicActivities and
     * getCachedHappeningTodayUserActivities read back.
     */
    public void cacheHappeningTodayActivities(List<FeedItem> feedItemList, String label, boolean replace) {
        mDataSource.saveHFeedItems(feedItemList, label, replace);
    }

    /**
     * Delegates to deleteAllFeedItems; nothing is held in memory here that would also need
     * clearing.
     */
    public void clearCache() {
        mDataSource.deleteAllFeedItems();
    }

    /**
     * Requests a page of feed sources. start and limit become the s and l query values and
     * extraParams the es value, all concatenated as given: start 0, limit 25 and extraParams "x"
     * give ...&s=0&l=25&es=x.
     */
    public void getActivitySources(final int start, final int limit,
                                   final String extraParams, final Callback<FeedSource> callback){
        // The user is read once, here; the header built later uses this captured object, so a
        // login or logout after the call does not change the token that is sent.
        final User user = UserService.getInstance().getUser();
        // A new list per call, filled only by this request's response.
        final List<FeedSource> sources = new ArrayList<>();
        GzipJsonArrayRequest request = new GzipJsonArrayRequest(
                "https://bulletin.campus.example/api/v1/source?limitData=true&isRequired=false&s="+
                        start+"&l="+limit+"&es="+extraParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            // Any element that fails to parse aborts the whole response: onError
                            // fires, the partial list is dropped and onSuccess is not called. An
                            // empty array yields onSuccess with an empty list.
                            for(int i=0; i < arg0.length(); i++){
                                sources.add(new FeedSource(arg0.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(sources);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Network and HTTP failures are logged with the Volley error before
                        // onError.
                        Log.e("Aggie Mobile", "ERROR: ", arg0);
                        callback.onError();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> p = new HashMap<String, String>();
                // With no saved user, the header is "MobileToken " followed by nothing.
                p.put("Authorization", "MobileToken "+ (user != null ? user.getAuthToken() : ""));
                // Requests a gzip-compressed response body.
                p.put("Accept-Encoding", "gzip");
                return p;
            }
        };
        // Enqueueing does not wait for the response; the listeners run later, when Volley delivers
        // it.
        VolleyService.getInstance().addJsonArrayRequest(request);
        // TrackingService.trackEvent has an empty body, so this call has no effect; the label
        // names the endpoint path.
        TrackingService.getInstance().trackEvent("FeedService", "getActivitySource", "/api/v1/source");
    }

    /**
     * Same request as getActivitySources with the search text appended as the q value,
     * concatenated as given, so query "art" adds &q=art after the es value.
     */
    public void getActivitySourcesQuery(final int start, final int limit,
                                   final String extraParams, final String query,
                                   final Callback<FeedSource> callback){
        final User user = UserService.getInstance().getUser();
        final List<FeedSource> sources = new ArrayList<>();
        GzipJsonArrayRequest request = new GzipJsonArrayRequest(
                "https://bulletin.campus.example/api/v1/source?limitData=true&isRequired=false&s="+
                        start+"&l="+limit+"&es="+extraParams+"&q=" + query,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            for(int i=0; i < arg0.length(); i++){
                                sources.add(new FeedSource(arg0.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(sources);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.e("Aggie Mobile", "ERROR: ", arg0);
                        callback.onError();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("Authorization", "MobileToken "+ (user != null ? user.getAuthToken() : ""));
                p.put("Accept-Encoding", "gzip");
                return p;
            }
        };
        VolleyService.getInstance().addJsonArrayRequest(request);
        // Tracked under its own action name but with the same path label as getActivitySources.
        TrackingService.getInstance().trackEvent("FeedService", "getActivitySourceQuery", "/api/v1/source");
    }

    /**
     * Serves the public feed from the cache through getHappeningTodayFeedItems; results come back
     * through the ResultListener, not a Callback.
     */
    public void getCachedPublicActivities(int start, int limit, String extraParams, ResultListener<FeedItem> listener) {
        mDataSource.getHappeningTodayFeedItems(start, limit, extraParams, listener);
    }

    /**
     * Reads through getEventFeedItems, not the getHappeningTodayFeedItems call that
     * getCachedPublicActivities makes.
     */
    public void getCachedHappeningTodayPublicActivities(int start, int limit, String extraParams, ResultListener<FeedItem> listener) {
        mDataSource.getEventFeedItems(start, limit, extraParams, listener);
    }

    /**
     * Same as getCachedPublicActivities: both call getHappeningTodayFeedItems with the same arguments.
     */
    public void getCachedUserActivities(int start, int limit, String extraParams, ResultListener<FeedItem> listener) {
        mDataSource.getHappeningTodayFeedItems(start, limit, extraParams, listener);
    }

    /**
     * Same as getCachedHappeningTodayPublicActivities: both call getEventFeedItems with the same arguments.
     */
    public void getCachedHappeningTodayUserActivities(int start, int limit, String extraParams, ResultListener<FeedItem> listener) {
        mDataSource.getEventFeedItems(start, limit, extraParams, listener);
    }

    /**
     * Fetches a page of the public feed. Unlike the other fetches, it sends no Authorization
     * header and does not log errors. extraParams follows the l value directly, so a non-empty
     * value needs its own leading "&": start 20, limit 10 and extraParams "&t=1" give
     * ...public?s=20&l=10&t=1.
     */
    public void getPublicActivities(final int start, final int limit,
                                    final String extraParams,
                                    final Callback<FeedItem> callback) {
        final List<FeedItem> feedItems = new ArrayList<>();
        GzipJsonArrayRequest request = new GzipJsonArrayRequest(
                "https://bulletin.campus.example/api/v1/activity/public?s=" + Integer.toString(start) +
                        "&l=" + Integer.toString(limit) + extraParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            // Same all-or-nothing parsing as getActivitySources, producing
                            // FeedItems.
                            for (int i = 0; i < arg0.length(); i++) {
                                feedItems.add(new FeedItem(arg0.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(feedItems);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Failures go to onError without logging.
                        callback.onError();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> p = new HashMap<String, String>();
                // Only the gzip header is set; no token is sent.
                p.put("Accept-Encoding", "gzip");
                return p;
            }
        };
        VolleyService.getInstance().addJsonArrayRequest(request);
        TrackingService.getInstance().trackEvent("FeedService", "getPublicActivities", "/api/v1/activity/public");
    }

    /**
     * Fetches a page from the activity endpoint with the token header. extraParams is appended
     * right after the l value, as in getPublicActivities.
     */
    public void getUserActivities(final int start, final int limit, final String extraParams,
                                  final Callback<FeedItem> callback) {
        // Captured as in getActivitySources, so the token sent is the one current at call time.
        final User user = UserService.getInstance().getUser();
        final List<FeedItem> feedItems = new ArrayList<>();
        GzipJsonArrayRequest request = new GzipJsonArrayRequest(
                "https://bulletin.campus.example/api/v1/activity?s=" + Integer.toString(start) +
                        "&l=" + Integer.toString(limit) + extraParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            for(int i=0; i < arg0.length(); i++){
                                feedItems.add(new FeedItem(arg0.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(feedItems);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.e("Aggie Mobile", "ERROR: ", arg0);
                        callback.onError();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("Authorization", "MobileToken "+ (user != null ? user.getAuthToken() : ""));
                p.put("Accept-Encoding", "gzip");
                return p;
            }
        };
        VolleyService.getInstance().addJsonArrayRequest(request);
        TrackingService.getInstance().trackEvent("FeedService", "getUserActivities", "/api/v1/activity");
    }

    /**
     * Subscribes to feedSource; String.format puts its id into the path, so an id of 42 gives
     * .../subscription/42. Success is reported through onComplete only; the response body is
     * ignored and onSuccess is not called.
     */
    public void subscribeSource(FeedSource feedSource, final Callback<Void> callback){
        final User user = UserService.getInstance().getUser();
        String url = String.format("https://bulletin.campus.example/api/v1/subscription/%s", feedSource.getId());
        // The leading POST is the only difference from the request in unsubscribeSource, which passes
        // DELETE; the URL and token are the same.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onComplete();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Any Volley failure, including an HTTP error status, reaches onError.
                        callback.onError();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> p = new HashMap<String, String>();
                // Only the token header is sent; the reply body is not used.
                p.put("Authorization", "MobileToken "+ (user != null ? user.getAuthToken() : ""));
                return p;
            }
        };

        VolleyService.getInstance().addStringRequest(strReq);
        // The label keeps :sourceId as a literal placeholder, not the actual id.
        TrackingService.getInstance().trackEvent("FeedService", "subscribeSource", "/api/v1/subscription/:sourceId");
    }

    /**
     * Mirrors subscribeSource: onComplete on a successful response, onError on failure.
     */
    public void unsubscribeSource(FeedSource feedSource, final Callback<Void> callback){
        final User user = UserService.getInstance().getUser();
        String url = String.format("https://bulletin.campus.example/api/v1/subscription/%s", feedSource.getId());
        StringRequest strReq = new StringRequest(Request.Method.DELETE,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onComplete();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        callback.onError();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("Authorization", "MobileToken "+ (user != null ? user.getAuthToken() : ""));
                return p;
            }
        };
        VolleyService.getInstance().addStringRequest(strReq);
        TrackingService.getInstance().trackEvent("FeedService", "unsubscribeSource", "/api/v1/subscription/:sourceId");
    }
}
