/*
 * Loads campus locations from the portal's JSON feed and flattens them into a single list. The
 * response is an array of named groups. Every location object inside a group becomes a
 * CampusLocation that carries the group's name as its title. The request has no custom headers and
 * is enqueued on the shared VolleyService queue.
 */
package edu.bramebex.mobile.aggie.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import edu.bramebex.mobile.aggie.feed.CampusLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService {

    private static LocationService locationServiceInstance = null;

    private LocationService(){}

    public static LocationService getInstance(){
        if (locationServiceInstance == null){
            locationServiceInstance = new LocationService();
        }
        return locationServiceInstance;
    }

    public void getLocations(final Callback<CampusLocation> callback){
        final List<CampusLocation> locations = new ArrayList<>();
        // A plain JsonArrayRequest, so no gzip header or token is added.
        JsonArrayRequest request = new JsonArrayRequest(
                "https://portal.campus.example/locations/?format=json",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            String title;
                            // For example,
                            // [{"name":"Dining","locations":[a,b]},{"name":"Labs","locations":[c]}]
                            // yields three locations in response order: two titled Dining and one
                            // titled Labs.
                            for (int i = 0; i < arg0.length(); i++) {
                                JSONObject object = arg0.getJSONObject(i);
                                title = object.getString("name");
                                JSONArray locationArray = object.getJSONArray("locations");
                                for(int k = 0; k < locationArray.length(); k++){
                                    CampusLocation location =
                                            new CampusLocation(title, locationArray.getJSONObject(k));
                                    locations.add(location);
                                }
                            }
                        } catch (JSONException e) {
                            // A group without name or locations, or an entry that is not an
                            // object, fails the whole load: onError fires and no partial list is
                            // delivered.
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(locations);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        callback.onError();
                    }
                }
        );
        VolleyService.getInstance().addJsonArrayRequest(request);
    }
}
