/*
 * Fetches the parking lots from the portal as JSON, turns each array element into a ParkingLot and
 * returns the whole list through the Callback. The lazily created singleton holds no state of its
 * own. Each call builds a fresh list and enqueues one request on the shared VolleyService queue.
 */
package edu.bramebex.mobile.aggie.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import edu.bramebex.mobile.aggie.feed.ParkingLot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ParkingService {

    private static ParkingService parkingService = null;

    private ParkingService(){}

    public static ParkingService getInstance() {
        if(parkingService == null) {
            parkingService = new ParkingService();
        }
        return parkingService;
    }

    public void getParkingLots(final Callback<ParkingLot> callback) {
        final List<ParkingLot> lots = new ArrayList<>();
        JsonArrayRequest request = new JsonArrayRequest(
                "https://portal.campus.example/parking/lots/?format=json",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray arg0) {
                        try {
                            // One lot per element, in response order; a JSONException from any
                            // element reports onError and discards the lots built so far.
                            for(int i=0; i < arg0.length(); i++) {
                                lots.add(new ParkingLot(arg0.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            callback.onError();
                            return;
                        }
                        callback.onSuccess(lots);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Network failures go to onError without logging.
                        callback.onError();
                    }
                }
        );
        VolleyService.getInstance().addJsonArrayRequest(request);
    }
}
