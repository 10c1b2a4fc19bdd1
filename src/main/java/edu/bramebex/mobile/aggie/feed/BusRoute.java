/*
 * Holds one bus route's name, description, color and services JSON, and turns a service's encoded
 * shape string into map polylines and a bounding box. getPaths parses lazily and caches both the
 * paths and the bounds, so getBounds depends on it. Stops are attached later with setStops and
 * become map markers through getStopMarkers.
 */
package edu.bramebex.mobile.aggie.feed;

import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import edu.bramebex.mobile.aggie.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusRoute {
	private String name;
	private String description;
	private String color;
	private LatLngBounds mLatLngBounds;
	/**
	 * The entry looked up by the start argument must hold a "shape" string, or getPaths draws
	 * nothing.
	 */
	private JSONObject services;
	private List<PolylineOptions> paths;
	/**
	 * This is null until setStops is called, so getStop and getStopMarkers throw
	 * NullPointerException before then.
	 */
	private List<BusStop> stops;

	public BusRoute(String name, String description, String color,
			JSONObject services) {
		this.name = name;
		this.description = description;
		this.color = color;
		this.services = services;
	}


	public String getColor() {
		return color;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Bounds exist only as a by-product of getPaths. Whichever getPaths call comes first fixes the
	 * result, and later calls get that same result whatever start is passed. Null when the shape
	 * gave no point.
	 */
	public LatLngBounds getBounds(String start){
		if (mLatLngBounds == null) {
			getPaths(start);
		}
		return mLatLngBounds;
	}
	

	public String getName() {
		return name;
	}

	public List<PolylineOptions> getPaths(String start) {
		// Any non-null cache is returned without reparsing, even an empty list left by a failed
		// lookup.
		if (paths != null) {
			return paths;
		}

		paths = new ArrayList<PolylineOptions>();
		LatLngBounds.Builder builder = LatLngBounds.builder();
		boolean hasPoints = false;
		String shape = null;
		// A missing service or "shape" key is logged and leaves shape null. That gives an empty
		// path list and null bounds.
		try {
			shape = this.services.getJSONObject(start).getString("shape");
		} catch (JSONException e) {
			Log.e("Aggie Mobile", "ERROR : JSON Exception : ", e);
		}
		// Paths are separated by ';', points by '+', and each point is "lat,lng"
		String[] pathTemp = shape != null ? shape.split(";") : new String[0];
		// For example, "1,2+3,4;5,6" yields two polylines: one from (1,2) to (3,4), and one
		// holding the single point (5,6).
		for (String path : pathTemp) {
			PolylineOptions polyline = new PolylineOptions();
			polyline.geodesic(true);
			String[] pt = path.split("\\+");
			for (String coord : pt) {
				String lat_lng[] = coord.split(",");
				// A point without exactly one comma is skipped, and the rest of its path is still
				// drawn.
				if (2 != lat_lng.length) {
					Log.e("Aggie Mobile",
							"ERROR: BusRoute : getPaths: data issue");
				} else {
					try {
						double lat = Double.parseDouble(lat_lng[0]);
						double lng = Double.parseDouble(lat_lng[1]);
						LatLng latlng = new LatLng(lat, lng);
						polyline.add(latlng);
						builder.include(latlng);
						hasPoints = true;
					} catch (NumberFormatException e) {
						Log.e("Aggie Mobile", "EXCEPTION: NumberFormatException", e);
					}
				}
			}
			// The polyline is added even when none of its points parsed, so the list can hold
			// empty polylines.
			paths.add(polyline);
		}
		// LatLngBounds.Builder.build throws when nothing was included, so bounds are built only
		// after at least one point parsed.
		if (hasPoints) {
			mLatLngBounds = builder.build();
		}
		return paths;
	}

	public JSONObject getServices() {
		return services;
	}
	
	public BusStop getStop(int i){
		// The index must lie within the list given to setStops.
		return stops.get(i);
	}
	
	public List<MarkerOptions> getStopMarkers() {
		List<MarkerOptions> list = new ArrayList<MarkerOptions>();
		for (BusStop stop : stops) {
			try {
				MarkerOptions marker = new MarkerOptions();
				// Every marker uses the same bus stop pin drawable, with the stop name as its
				// title and the stop's coordinates as its position.
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_pin));
				marker.title(stop.getDescription());
				marker.position(stop.getLatLng());
				list.add(marker);
			} catch (NumberFormatException e) {
				Log.e("Aggie Mobile", "EXCEPTION: NumberFormatException", e);
			}
		}
		return list;
	}

	public void setStops(List<BusStop> stops) {
		this.stops = stops;
	}
}
