/*
 * Gives the app its bus data by combining the local data source with network feeds. Service and
 * stop JSON is turned into feed objects and, like route lists, passed to the data source's replace
 * methods. Reads of routes, stops, favorites and the current service id go back through the data
 * source, whose listener adapters forward the results or errors to a Callback. Live predictions
 * and vehicle positions are requested as gzip XML, read with a pull parser and handed to the
 * callback, and each network request is queued through VolleyService.
 */
package edu.bramebex.mobile.aggie.service;

import android.util.Log;
import android.util.Xml;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.gms.maps.model.LatLng;

import edu.bramebex.mobile.aggie.data.DataSource;
import edu.bramebex.mobile.aggie.data.ListenerAdapter;
import edu.bramebex.mobile.aggie.data.ResultListener;
import edu.bramebex.mobile.aggie.feed.BusPredictions;
import edu.bramebex.mobile.aggie.feed.BusRoute;
import edu.bramebex.mobile.aggie.feed.BusSchedule;
import edu.bramebex.mobile.aggie.feed.BusStop;
import edu.bramebex.mobile.aggie.feed.VehicleLocation;
import edu.bramebex.mobile.aggie.volley.GzipStringRequest;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class BusService {

    /**
     * Created by the first getInstance call and returned on every later one, so all callers share
     * one instance and one data source.
     */
    private static BusService busServiceInstance;
    private DataSource mDataSource;

    private BusService() {
        // The data source comes from the DbService singleton, so bus data goes through the same
        // store as any other DbService user.
        mDataSource = DbService.getInstance().getDataSource();
    }

    public static BusService getInstance() {
        if (busServiceInstance == null) {
            busServiceInstance = new BusService();
        }
        return busServiceInstance;
    }

    /**
     * Store list of bus routes in database
     * @param buses list of bus routes
     */
    public void cacheBusRoutes(List<BusRoute> buses) {
        // The whole list goes to the data source's replace method in one call, and nothing is
        // merged here.
        mDataSource.replaceBusRoutes(buses);
    }

    /**
     * Store bus services in database
     * @param data json representation of bus services
     */
    public void cacheBusServices(JSONObject data) {
        // Each top-level key of data is a service id whose value is that service's schedule
        // object, and each pair becomes one BusSchedule.
        List<BusSchedule> services = new ArrayList<>();

        // names() has as many keys as length(), so index i picks one key per pass. An entry whose
        // value is not an object is logged and skipped, and the others are still stored.
        for (int i = 0; i < data.length(); i++) {
            try {
                String serviceId = data.names().getString(i);
                JSONObject busService = data.getJSONObject(serviceId);
                services.add(new BusSchedule(serviceId, busService));
            } catch (JSONException e) {
                Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
            }
        }
        // The list is handed over even if every entry failed, in which case it is empty.
        mDataSource.replaceBusServices(services);
    }

    /**
     * Store bus stops in database
     * @param stops json of bus stops info
     */
    public void cacheBusStops(JSONObject stops) {
        // Same shape as cacheBusServices, keyed by stop id. A bad entry is skipped and the rest are
        // stored.
        List<BusStop> busStops = new ArrayList<>();

        for (int i = 0; i < stops.length(); i++) {
            try {
                String busStopId = stops.names().getString(i);
                JSONObject busStop = stops.getJSONObject(busStopId);
                busStops.add(new BusStop(busStopId, busStop));
            } catch (JSONException e) {
                Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
            }
        }
        mDataSource.replaceBusStops(busStops);
    }

    /**
     * Fetch the list of available bus routes sorted alphabetically
     * @param callback callback
     */
    public void getAllBusRoutes(final Callback<BusRoute> callback) {
        // Passes null as the route filter and sorts the returned list in place before it reaches
        // onSuccess.
        mDataSource.getBusRoutes(null, new ListenerAdapter<BusRoute>() {
            @Override
            public void onItemsLoaded(List<BusRoute> items) {
                Collections.sort(items, new Comparator<BusRoute>() {
                    @Override
                    public int compare(BusRoute busRoute, BusRoute busRoute2) {
                        // This is a plain String comparison, so the order is case-sensitive: "Z"
                        // sorts before "a", and "10" sorts before "9".
                        return busRoute.getName().compareTo(busRoute2.getName());
                    }
                });
                callback.onSuccess(items);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    /**
     * Fetch service info from the network
     * @param callback callback
     */
    public void getBusRouteList(final Callback<JSONObject> callback) {
        // The service document comes back as one JSONObject through onItem, not onSuccess, and
        // nothing here parses or stores it.
        String url = "https://app-api.example/unitrans/service/3.0/?format=json";

        JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onItem(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onError();
            }
        });

        // Queued through the shared VolleyService; the listeners run when the response or the
        // error arrives.
        VolleyService.getInstance().addJsonObjectRequest(request);
    }

    public void getBusRoute(String routeName, final Callback<BusRoute> callback) {
        mDataSource.getBusRoutes(routeName, new ListenerAdapter<BusRoute>() {
            @Override
            public void onItemsLoaded(List<BusRoute> items) {
                // Only the first route the data source returns for routeName is delivered.
                callback.onItem(items.get(0));
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    /**
     * Load bus predictions from server and place in a BusPredictions instance
     */
    public void getBusPrediction(String route, String stopId, final Callback<BusPredictions> callback) {
        // The route and stop id go into the query string exactly as passed.
        String url = String.format("https://retro.umoiq.com/service/publicXMLFeed?command=predictions&a=unitrans&r=%s&s=%s&useShortTitles=true", route, stopId);
        GzipStringRequest request =
                new GzipStringRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The two lists are attached before parsing, so they fill in place
                                // as tags are read. A document with no prediction or message tags
                                // still gives empty lists rather than null.
                                BusPredictions busPredictions = new BusPredictions();
                                List<String> minutes = new ArrayList<>();
                                List<String> messages = new ArrayList<>();
                                busPredictions.setPredictions(minutes);
                                busPredictions.setMessages(messages);
                                try {
                                    XmlPullParser xpp = Xml.newPullParser();
                                    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                                    // The string is turned back into UTF-8 bytes and the encoding
                                    // argument is null, so the parser works out the encoding from
                                    // the input itself.
                                    xpp.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), null);
                                    int eventType = xpp.getEventType();
                                    // Every event is visited up to the end of the document, but
                                    // only start tags are matched, and the match ignores case. A
                                    // later direction tag replaces an earlier title, while each
                                    // prediction or message tag appends its attribute, which is
                                    // null when that attribute is absent.
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        String tag = xpp.getName();
                                        if (eventType == XmlPullParser.START_TAG) {
                                            if ("direction".equalsIgnoreCase(tag)) {
                                                busPredictions.setDirection(xpp.getAttributeValue(null, "title"));
                                            } else if ("prediction".equalsIgnoreCase(tag)) {
                                                minutes.add(xpp.getAttributeValue(null, "minutes"));
                                            } else if ("message".equalsIgnoreCase(tag)) {
                                                messages.add(xpp.getAttributeValue(null, "text"));
                                            }
                                        }
                                        eventType = xpp.next();
                                    }
                                    // The result is delivered only after the whole document has
                                    // been read.
                                    callback.onItem(busPredictions);
                                } catch (Exception e) {
                                    // Any exception during parsing reports onError instead, and
                                    // none of the partly filled result is passed on.
                                    callback.onError();
                                    Log.e("Aggie Mobile", "ERROR : Exception : ", e);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // A new map is built on each call and sent with every request, so the feed
                        // may answer with a compressed body.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept-Encoding", "gzip");
                        return headers;
                    }
                };

        VolleyService.getInstance().addStringRequest(request);
    }

    /**
     * Fetch bus stops by ID list
     */
    public void fetchStopsByIds(List<String> stopIds, final Callback<BusStop> callback) {
        mDataSource.getBusStops(stopIds, new ListenerAdapter<BusStop>() {
            @Override
            public void onItemsLoaded(List<BusStop> items) {
                // All stops the data source finds for the ids come back together through
                // onSuccess.
                callback.onSuccess(items);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public void getCurrentServiceId(JSONArray servicesArray, final Callback<String> callback) {
        List<String> ids = new ArrayList<>();

        // A null array counts as empty. An element that cannot be read is logged and reported
        // through onError, and the loop moves on to the next element.
        for (int i = 0; servicesArray != null && i < servicesArray.length(); i++) {
            try {
                String serviceId = (String) servicesArray.get(i);
                ids.add(serviceId);
            } catch (JSONException e) {
                Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
                callback.onError();
            }
        }

        mDataSource.getBusServices(ids, new ListenerAdapter<BusSchedule>() {
            @Override
            public void onItemsLoaded(List<BusSchedule> schedules) {

                // Today becomes a yyyyMMdd string, the same form as the keys of each schedule's
                // exception dates. The weekday format gives an English day name, which is
                // lowercased below for the operating-days lookup. Both formats use the device's
                // default time zone.
                SimpleDateFormat timeString = new SimpleDateFormat("yyyyMMdd", Locale.US);
                SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEEE", Locale.US);
                Date today = new Date();
                String currentDate = timeString.format(today);
                Date startDate = null;
                Date endDate = null;
                // If no schedule applies, this initial value is passed to onItem unchanged.
                String busCurrentServiceId = "";

                // Schedules are tried in the order the data source returns them, and the first one
                // that applies wins.
                for (BusSchedule schedule : schedules) {
                    // Check if currentDate is in busSchedule list of dates, if true then use that sched.
                    if (schedule.getExceptionDates().containsKey(currentDate)) {

                        // An exception entry for today settles this schedule on its own: true
                        // selects it at once, and false skips it without looking at its date range
                        // or weekdays.
                        if (schedule.getExceptionDates().get(currentDate)) {
                            busCurrentServiceId = schedule.getId();
                            break;
                        } else {
                            continue;
                        }
                    }

                    try {
                        startDate = timeString.parse(schedule.getStart());
                        endDate = timeString.parse(schedule.getEnd());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Check that the day falls within schedule range
                    if (today.before(startDate) || currentDate.compareTo(timeString.format(endDate)) > 0) {
                        // The start is parsed as midnight and compared with the current instant,
                        // so a schedule that starts today already counts. The end is compared as a
                        // yyyyMMdd string, so the whole end day is included and only later days
                        // are skipped.
                        continue;
                    }

                    // Check if day of the week has that schedule information
                    String currentDayOfWeek = dayOfWeek.format(today).toLowerCase();
                    // Operating days are looked up by lowercase English day name, such as
                    // "monday"; true selects this schedule and ends the search.
                    if (schedule.getOperatingDays().get(currentDayOfWeek)) {
                        busCurrentServiceId = schedule.getId();
                        break;
                    }
                }

                callback.onItem(busCurrentServiceId);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public void getFavoriteBusStops(ResultListener<BusStop> callback) {
        // Favorite stops come straight from the data source, which answers through the given
        // listener.
        mDataSource.getBusFavoriteStops(callback);
    }

    public void fetchVehicleLocations(String route, String previouslyFetchedTime, final Callback<VehicleLocation> busCallback) {
        String formattedTime;
        // With no earlier time, the t parameter is the current time in whole seconds since the
        // epoch; otherwise the caller's value is sent as given.
        if (previouslyFetchedTime == null) {
            formattedTime = String.valueOf(System.currentTimeMillis() / 1000);
        } else {
            formattedTime = previouslyFetchedTime;
        }

        String url = String.format("https://retro.umoiq.com/service/publicXMLFeed?command=vehicleLocations&a=unitrans&r=%s&t=%s",
                route,
                formattedTime);

        GzipStringRequest request =
                new GzipStringRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                List<VehicleLocation> vehicleLocationList = new ArrayList<>();
                                try {
                                    XmlPullParser xpp = Xml.newPullParser();
                                    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                                    xpp.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), null);
                                    int eventType = xpp.getEventType();
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        String tag = xpp.getName();
                                        // Each vehicle start tag becomes one VehicleLocation. If
                                        // lat or lon is not a number, the error is logged and that
                                        // vehicle is skipped, while the rest of the document is
                                        // still read.
                                        if (eventType == XmlPullParser.START_TAG && "vehicle".equalsIgnoreCase(tag)) {
                                            try {
                                                VehicleLocation vehicleInfo = new VehicleLocation();
                                                vehicleInfo.setCurrentLocation(new LatLng(
                                                        Double.parseDouble(xpp.getAttributeValue(null, "lat")),
                                                        Double.parseDouble(xpp.getAttributeValue(null, "lon"))));

                                                // Speed and heading stay as the raw attribute
                                                // strings; VehicleLocation parses them only when it
                                                // builds a marker.
                                                vehicleInfo.setSpeed(xpp.getAttributeValue(null, "speedKmHr"));
                                                vehicleInfo.setHeading(xpp.getAttributeValue(null, "heading"));
                                                vehicleLocationList.add(vehicleInfo);
                                            } catch (NumberFormatException e) {
                                                Log.e("Aggie Mobile", "EXCEPTION: NumberFormatException", e);
                                            }
                                        }
                                        eventType = xpp.next();
                                    }
                                    // A document with no vehicle tags gives an empty list through
                                    // onSuccess.
                                    busCallback.onSuccess(vehicleLocationList);
                                } catch (Exception e) {
                                    // Any other failure during parsing reports onError and drops
                                    // the vehicles already collected.
                                    busCallback.onError();
                                    Log.e("Aggie Mobile", "ERROR : Exception : ", e);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        busCallback.onError();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept-Encoding", "gzip");
                        return headers;
                    }
                };

        VolleyService.getInstance().addStringRequest(request);
    }

    /**
     * This method and the next two forward to the data source, whose listener receives the answer.
     */
    public void isBusStopFavorite(BusStop busStop, ResultListener<Boolean> callback) {
        mDataSource.isBusFavoriteStop(busStop, callback);
    }

    public void removeBusStopFavorite(BusStop busStop, ResultListener<BusStop> callback) {
        mDataSource.removeBusFavoriteStop(busStop, callback);
    }

    public void saveBusStopFavorite(BusStop busStop, ResultListener<BusStop> callback) {
        mDataSource.addBusFavoriteStop(busStop, callback);
    }
}
