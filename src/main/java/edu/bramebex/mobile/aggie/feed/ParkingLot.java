/*
 * Builds a parking lot for the map from a JSON object. The constructor reads the name, the
 * description, the coordinates and the permit map, and keeps only the permit keys whose value is
 * true. The lot can then be shown as a map marker, listed with its permits uppercased and sorted,
 * or tested against a user's permits.
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parking lot and associated permits
 */
public class ParkingLot {

    private JSONObject data;

    private String name;
    private String description;
    private double lat;
    private double lng;
    private List<String> permits;

    public ParkingLot(JSONObject params) {
        data = params;

        try {
            name = params.getString("name");
            description = params.getString("description");
            // Coordinates arrive as strings and are parsed here. A bad number is caught below and
            // leaves lat or lng at its default of 0.
            lat = Double.parseDouble(data.getString("lat"));
            lng = Double.parseDouble(data.getString("lng"));

            JSONObject permitsJson = params.getJSONObject("permits");
            permits = new ArrayList<>();

            Iterator keys = permitsJson.keys();
            while (keys.hasNext()) {
                String currentKey = (String) keys.next();
                // Only keep the permits that are allowed
                if (permitsJson.getBoolean(currentKey)) {
                    permits.add(currentKey);
                }
            }
        } catch (JSONException e) {
            // A failure stops parsing at that field, so every field read after it keeps its
            // default, while the raw JSON is still kept in data.
            Log.e("Aggie Mobile", "ERROR : Exception : ", e);
        } catch (NumberFormatException e) {
            Log.e("Aggie Mobile", "ERROR: NumberFormatException", e);
        }
    }

    public JSONObject getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns a new list, so the stored permits keep their original case; for example, stored
     * permits "c" and "A" give ["A", "C"].
     */
    public List<String> getSortedPermits() {
        List<String> upperCasePermits = new ArrayList<>();
        for (String permit : permits) {
            upperCasePermits.add(permit.toUpperCase());
        }
        Collections.sort(upperCasePermits);
        return upperCasePermits;
    }

    public LatLng getLatLng() {
        return new LatLng(this.lat, this.lng);
    }
    /**
     * Create a MarkerOptions instance for this ParkingLot instance.
     * @return MarkerOptions instance for this ParkingLot instance
     */
    public MarkerOptions createMarkerOptions() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(name);
        markerOptions.position(getLatLng());
        return markerOptions;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching uses the stored keys in their original case, not the uppercased form from
     * getSortedPermits, and is true when at least one entry is shared.
     */
    public boolean hasAnyPermit(List<String> userPermits) {
        return !Collections.disjoint(permits, userPermits);
    }
}
